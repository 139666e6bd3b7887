package breaker.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import breaker.model.state.PinBounceMode;
import breaker.model.state.SourceState;
import breaker.model.support.BreakerSupport;

import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * A requested glitch length becomes the nearest length the device can make: some permitted
 * multiplier times a step count inside the glitch length limits (1..1023 in the demo definition,
 * with multipliers from 10nS to 1mS).
 */
class SimpleMockBreakerControllerTest {

	@Test
	void glitchLengthSnapsToMultiplierTimesStepWithinLimits() {
		BreakerSupport support = BreakerSupport.fromFile(new File("test/breaker/model/support/test_breaker_support_2.xml"));
		SimpleMockBreakerController controller = new SimpleMockBreakerController(support);
		controller.initialize();

		// 10nS would need 1235 steps (over 1023), so 100nS x 123 is the closest
		assertTrue(controller.setGlitchLength(Duration.ofNanos(12_345)));
		assertEquals(Duration.ofNanos(12_300), controller.getBreakerState().getGlitchState().getGlitchLength());

		// beyond every limit: the largest multiplier at the top step
		assertTrue(controller.setGlitchLength(Duration.ofSeconds(2)));
		assertEquals(Duration.ofMillis(1023), controller.getBreakerState().getGlitchState().getGlitchLength());
	}

	@Test
	void turningSimpleBounceOffResetsItsLength() {
		SimpleMockBreakerController controller = new SimpleMockBreakerController(BreakerSupport.fromFile(new File("test/breaker/model/support/test_breaker_support_2.xml")));
		controller.initialize();
		SourceState source = controller.getBreakerState().getSourceStates().get(1);

		assertTrue(controller.setHotSwapConfig(source, true, Duration.ZERO, PinBounceMode.SIMPLE, Duration.ZERO, Duration.ZERO, null, 50, false, 0));
		assertTrue(controller.setHotSwapConfig(source, true, Duration.ZERO, PinBounceMode.NONE, source.getLength(), source.getPeriod(), null, source.getDutyCycle(), false, 0));
		assertEquals(Duration.ZERO, source.getLength());
	}
}
