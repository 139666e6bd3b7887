/*
 * Runs the configured auto annotations against the newest data of each watched channel. Each map
 * entry names a group and a channel and carries a list of AutoAnnotation objects. handle, given a
 * SourceDataGroupList, finds that channel among the enabled channels of the channel groups and
 * takes its buffer from the matching group buffer list. It then works out the record number of the
 * buffer's first sample and passes the buffer to each AutoAnnotation's process. Annotations go
 * into the collection given to setAnnotations; until that is called, or after reset, handle does
 * nothing. resetAnnotationCompletes lets finished auto annotations fire again.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import Channels.ChannelInfoRecord;

import annotations.Annotations;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.DebugUtil;

public class AutoAnnotationManager {
    protected Map<String, GroupChannelAnnotations> groupChannelAnnotations;
    /**
     * Target collection shared by every AutoAnnotation; it is null from construction until
     * setAnnotations is called.
     */
    protected Annotations annotations;

    // ctor
    public AutoAnnotationManager() {
        this.groupChannelAnnotations = new HashMap<>();
    }

    public Map<String, GroupChannelAnnotations> getGroupChannelAnnotations() {
        return groupChannelAnnotations;
    }

    public void setGroupChannelAnnotations(Map<String, GroupChannelAnnotations> groupChannelAnnotations) {
        this.groupChannelAnnotations = groupChannelAnnotations;
    }

    public Annotations getAnnotations() {
        return annotations;
    }

    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
    }


    /**
     * Only the annotation target is cleared; the configured auto annotations and their completion
     * state are kept.
     */
    public void reset() {
        this.annotations = null;
    }

    public boolean hasAutoTriggerAnnotations() {
        return groupChannelAnnotations.isEmpty() == false;
    }



    /**
     * Returns true as soon as any entry still has an auto annotation that is not complete, so
     * handle can skip all buffer work once every trigger has reached its limit.
     */
    public boolean hasIncompleteAutoTriggerAnnotations() {

        for (Map.Entry<String, GroupChannelAnnotations> entry :
                groupChannelAnnotations.entrySet()) {

            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();

            // has one or more valid triggers (not yet complete)
            if (groupChannelAnnotations.hasIncompleteAutoTriggerAnnotations()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Restores the sample history, counter and completion flag of every auto annotation in every
     * entry.
     */
    public void resetAnnotationCompletes() {
        for (Map.Entry<String, GroupChannelAnnotations> entry :
                groupChannelAnnotations.entrySet()) {
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
            for (AutoAnnotation autoAnnotation : groupChannelAnnotations.autoAnnotations) {
                autoAnnotation.reset();
            }
        }
    }

    public void handle(SourceDataGroupList dataGroupList) {

        if (hasAutoTriggerAnnotations() == false) {
            return;
        }

        if (hasIncompleteAutoTriggerAnnotations() == false) {
            return;
        }

        if (annotations == null) {
            return;
        }


        for (Map.Entry<String, GroupChannelAnnotations> entry :
                groupChannelAnnotations.entrySet()) {

            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();

            String group = groupChannelAnnotations.getGroup();
            String channel = groupChannelAnnotations.getChannel();

            List<AutoAnnotation> autoAnnotations = groupChannelAnnotations.getAutoAnnotations();

            // search for the group and the channel
            int obvGroupId = -1;
            int obvChanIdx = -1;
            ChannelInfoRecord obvCIR = null;
            long dt_nS = -1;

            // find the group/channel where the channel is part of a group
            boolean found = false;
            ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = dataGroupList.getChannelGroupList();

            // The first match wins: the inner break stops the channel scan and the found check
            // then stops the group scan.
            for (StreamHeaderBaseData.ChannelGroup cg : channelGroupList) {
                for (ChannelInfoRecord chan : cg.getDetailsDeviceEnabledList()) {

                    // Group names are compared case-insensitively against the channel's own group.
                    if (chan.getGroup().equalsIgnoreCase(group) == false) {
                        continue;
                    }


                    boolean chanFound = false;
                    // With developer debugging enabled, a channel named exactly "Trigger" in the
                    // group also matches, whatever channel the entry names.
                    if (DebugUtil.isEnableDevDebug()) {
                        chanFound = chan.getName().equals("Trigger") ||
                                chan.getName().equalsIgnoreCase(channel);
                    }
                    else {
                        chanFound = chan.getName().equalsIgnoreCase(channel);
                    }

                    if (chanFound) {
                        obvGroupId = cg.getSortedGroupId();
                        // dataPosition is treated as one-based, so subtracting 1 gives the buffer
                        // index within the group's buffer list.
                        obvChanIdx = chan.dataPosition - 1;
                        obvCIR = chan;
                        dt_nS = chan.getSampleTime_nS();
                        found = true;
                        break;
                    }

                }

                if (found) {
                    break;
                }
            }


            // An entry whose channel is not in the current data is skipped without stopping the
            // other entries.
            if (found == false) {
                continue;
            }

            // check that the current group has data
            if (dataGroupList.getOuterGroupBufferList().length > obvGroupId) {
                SourceDataBufferList sdbl = dataGroupList.getOuterGroupBufferList()[obvGroupId];
                SourceDataBuffer sdb = sdbl.getSourceDataBuffer(obvChanIdx);

                if (sdb == null) {
                    continue;
                }


                double[] data = sdb.getDataDouble();
                if (data == null) {
                    continue;
                }

                long mostRecentRecNo = obvCIR.getMostRecentRecNo();
                // The buffer is taken to end at the most recent record; for example, a most recent
                // record of 5000 with 200 samples gives a start of 4800. When fewer records exist
                // than samples, such as 150 against 200, the start is clamped to 0.
                long lastReadStartRecNo = mostRecentRecNo - data.length;
                if (lastReadStartRecNo < 0) {
                    lastReadStartRecNo = 0;
                }

                for (AutoAnnotation autoAnnotation : autoAnnotations) {
                    autoAnnotation.process(annotations, dt_nS, data, lastReadStartRecNo);
                }

            }
        }
    }
}
