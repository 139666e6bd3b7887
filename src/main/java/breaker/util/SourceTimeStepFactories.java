/*
 * Mutable holder grouping the step factories for source delay, bounce length, bounce period and
 * duty cycle, so they can be passed as one object; each getter returns the factory last set, or
 * null if none was.
 */
package breaker.util;

public class SourceTimeStepFactories
{
    private TimeStepFactory sourceDelayFactory;

    private TimeStepFactory bounceLengthFactory;

    private TimeStepFactory bouncePeriodFactory;

    /**
     * Unlike the other three it rounds plain numbers rather than durations.
     */
    private NumberStepFactory dutyCycleFactory;

    public TimeStepFactory getSourceDelayFactory()
    {
        return sourceDelayFactory;
    }

    public TimeStepFactory getBounceLengthFactory()
    {
        return bounceLengthFactory;
    }

    public TimeStepFactory getBouncePeriodFactory()
    {
        return bouncePeriodFactory;
    }

    public void setSourceDelayFactory(TimeStepFactory sourceDelayFactory)
    {
        this.sourceDelayFactory = sourceDelayFactory;
    }

    public void setBounceLengthFactory(TimeStepFactory bounceLengthFactory)
    {
        this.bounceLengthFactory = bounceLengthFactory;
    }

    public void setBouncePeriodFactory(TimeStepFactory bouncePeriodFactory)
    {
        this.bouncePeriodFactory = bouncePeriodFactory;
    }

    public NumberStepFactory getDutyCycleFactory()
    {
        return dutyCycleFactory;
    }

    public void setDutyCycleFactory(NumberStepFactory dutyCycleFactory)
    {
        this.dutyCycleFactory = dutyCycleFactory;
    }
}
