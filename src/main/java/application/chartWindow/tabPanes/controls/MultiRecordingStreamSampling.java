/*
 * Supplies the sample time settings for one fixture group when recording at several rates. The
 * constructor looks up the group by number and, if it exists, builds the averaging helper at that
 * group's base rate with the matching sample period in microseconds. clampTime raises a
 * user-entered time to the group's minimum sample period. That period comes from the group's base
 * and exponent when the group is in the fixture's group queue, and otherwise from the period
 * stored on the averaging helper. The number of groups is only held here for callers to set and
 * read, and isMultiRate is fixed at true.
 */
package application.chartWindow.tabPanes.controls;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import fixtures.Fixture;
import fixtures.FixtureGroup;
import fixtures.FixtureGroups;

import java.util.Queue;

import device.virtualDevice.VirtualDevice;

public class MultiRecordingStreamSampling extends RecordingStreamSampling {

    private final int grpNumber;
    private int numFixtureGroups;

    public MultiRecordingStreamSampling(VirtualDevice virtualDevice, int grpNumber) {
        super(virtualDevice);
        this.grpNumber = grpNumber;
        // initialise reads grpNumber, so it has to run after that field is assigned.
        this.initialise();
    }

    private void initialise() {
        Fixture fixture = virtualDevice.getFixture();
        FixtureGroups fixtureGroups = fixture.getFixtureGroups();
        FixtureGroup fixtureGroup = fixtureGroups.getFixtureGroup(grpNumber);
        if (fixtureGroup != null) {
            int baseRate = fixtureGroup.baseRate();
            sampleAveraging = new SampleAveraging(baseRate);
            // The double cast avoids integer division: a base rate of 1000 gives 0.001 s, which
            // becomes 1000 uS after the next line.
            double baseRateUS = ((double)1 / baseRate);
            baseRateUS *= 1e6;
            sampleAveraging.setSampleTimeUS( baseRateUS );
        }
    }

    /**
     * Clamps the time to the group's sample time, or to the base rate if the group is not found
     */
    @Override
    public String clampTime(String time, String units, boolean appendUnits) {
        // Both -1 values mark a group not found in the queue, but only sampleBase is tested to
        // pick the branch.
        int sampleBase = -1;
        int sampleExp = -1;
        Queue<FixtureGroup> fixtureGroups = virtualDevice.getFixture().getFixtureGroups().getFixtureGroups();
        for (FixtureGroup fixtureGroup : fixtureGroups) {
            int fixtureGroupNumber = fixtureGroup.getNumber();
            if (fixtureGroupNumber == grpNumber) {
                sampleBase = fixtureGroup.getSampleBase();
                sampleExp = fixtureGroup.getSampleExponent();
                break;
            }
        }

        double timeClamped;

        // With no matching group, the period saved on sampleAveraging is used as the minimum
        // instead.
        if (sampleBase == -1) {
            //use base rate for time clamping
            double baseRateUS = sampleAveraging.getSampleTimeUS();
            UnitConverter unitConverter = new UnitConverter(units);
            // The first element of the pair returned for the uS period is the minimum that the
            // parsed time is compared with.
            ObjectObjectPair<Double, UnitConverter.Unit> convertedPair = unitConverter.convertToBaseUnits(baseRateUS, UnitConverter.Unit.uS);
            double minTimeUS = convertedPair.getP();
            // Double.parseDouble throws NumberFormatException for non-numeric text and
            // NullPointerException for null.
            double timeDouble = Double.parseDouble(time);
            // Math.max changes only times below the minimum; larger times pass through as entered.
            timeClamped = Math.max(timeDouble, minTimeUS);
        } else {
            // Group rate is base times 10^exponent, e.g. base 25 and exponent 4 give 250000
            // samples/s, a 4 uS minimum; a negative exponent gives a fractional multiplier.
            double multiplier = Math.pow(10, sampleExp);
            // A negative exponent lengthens the period: base 5 with exponent -1 gives 0.5
            // samples/s, so 1 / 0.5 = 2 s, or 2000000 uS.
            double sampleTimeUS = ((double)1 / (sampleBase * multiplier));
            sampleTimeUS *= 1e6;
            double baseRateUS = sampleTimeUS;
            UnitConverter unitConverter = new UnitConverter(units);
            ObjectObjectPair<Double, UnitConverter.Unit> convertedPair = unitConverter.convertToBaseUnits(baseRateUS, UnitConverter.Unit.uS);
            double minTimeUS = convertedPair.getP();
            double timeDouble = Double.parseDouble(time);
            timeClamped = Math.max(timeDouble, minTimeUS);
        }

        // Formatting is done by sampleAveraging, so the precision of the returned text follows
        // that helper.
        String timeClampedStr = sampleAveraging.format(timeClamped);
        if (appendUnits) {
            // The units are joined directly to the number, with no space between them.
            timeClampedStr = timeClampedStr + units;
        }

        return timeClampedStr;
    }

    @Override
    public int groupNumber() {
        return grpNumber;
    }

    @Override
    public int getNumberFixtureGroups() {
        // This stays 0 until setNumberFixtureGroups is called, because nothing else in this class
        // assigns it.
        return numFixtureGroups;
    }

    @Override
    public void setNumberFixtureGroups(int numFixtureGroups) {
        this.numFixtureGroups = numFixtureGroups;
    }

    @Override
    public boolean isMultiRate() {
        return true;
    }
}
