package application.chartWindow.tabPanes.controls.xml.recordingTab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.chartWindow.tabPanes.controls.xml.utils.XMLUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import java.nio.file.Path;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The synthetic and device channel sections of a recording profile, written with JAXB as the save
 * dialog does, read back through XMLUtils as the profile loader does.
 */
class RecordingProfileXmlTest {

	@Test
	void channelSectionsReadBackAsWritten(@TempDir Path dir) throws Exception {
		SyntheticChannel syntheticChannel = new SyntheticChannel();
		FunctionDetails details = syntheticChannel.getSyntheticChannelFunction().getFunctionDetails();
		details.setFunctionName("multiply");
		details.setDisplayGroup("Power");
		details.setDisplayName("Tot");
		syntheticChannel.getSyntheticChannelFunction().getFunctionArguments().setArguments(List.of("chan(5v,Voltage)", "chan(5v,Current)"));
		syntheticChannel.getConfiguration().setEnable(false);
		SyntheticChannels syntheticChannels = new SyntheticChannels();
		syntheticChannels.setClear(true);
		syntheticChannels.getSyntheticChannels().add(syntheticChannel);

		DeviceChannel deviceChannel = new DeviceChannel();
		deviceChannel.setDisplayName("5v");
		deviceChannel.setDisplayGroup("Voltage");
		deviceChannel.getConfiguration().setVisible(false);
		DeviceChannels deviceChannels = new DeviceChannels();
		deviceChannels.getDeviceChannels().add(deviceChannel);

		Path syntheticFile = write(dir.resolve("synthetic.xml"), "SyntheticChannels", SyntheticChannels.class, syntheticChannels);
		Path deviceFile = write(dir.resolve("device.xml"), "DeviceChannels", DeviceChannels.class, deviceChannels);

		SyntheticChannels readSynthetic = XMLUtils.loadXML(syntheticFile.toString(), SyntheticChannels.class);
		assertTrue(readSynthetic.isClear());
		assertEquals(1, readSynthetic.getSyntheticChannels().size());
		SyntheticChannel readChannel = readSynthetic.getSyntheticChannels().getFirst();
		assertTrue(readChannel.getSyntheticChannelFunction().getFunctionDetails().checkEquals(details));
		assertEquals(List.of("chan(5v,Voltage)", "chan(5v,Current)"), readChannel.getSyntheticChannelFunction().getFunctionArguments().getArguments());
		assertFalse(readChannel.getConfiguration().isEnable());
		assertFalse(readChannel.getConfiguration().enableProperty().get());
		assertTrue(readChannel.getConfiguration().isVisible());

		DeviceChannels readDevice = XMLUtils.loadXML(deviceFile.toString(), DeviceChannels.class);
		DeviceChannel readDeviceChannel = readDevice.getDeviceChannels().getFirst();
		assertEquals("5v", readDeviceChannel.getDisplayName());
		assertEquals("Voltage", readDeviceChannel.getDisplayGroup());
		assertTrue(readDeviceChannel.getConfiguration().isEnable());
		assertFalse(readDeviceChannel.getConfiguration().visibleProperty().get());
	}

	private static <T> Path write(Path file, String element, Class<T> type, T value) throws Exception {
		Marshaller marshaller = JAXBContext.newInstance(type).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(new JAXBElement<>(new QName(element), type, value), file.toFile());
		return file;
	}
}
