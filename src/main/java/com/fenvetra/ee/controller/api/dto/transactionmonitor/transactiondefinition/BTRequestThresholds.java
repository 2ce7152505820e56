package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.PercentileConfiguration;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.ProtoSkip;
import com.fenvetra.ee.controller.api.dto.ProtoTag;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;

@ProtoMessage(protoFile = "TransactionMonitor.proto")
public class BTRequestThresholds implements SingularitySerializable {
    @ProtoSkip
    private static final long serialVersionUID = 1L;

    @ProtoTag(2)
    private RequestThreshold startingNodeSlowThreshold;

    @ProtoTag(3)
    private RequestThreshold startingNodeExtremelySlowThreshold;

    @ProtoTag(4)
    private RequestThreshold exitCallSlowThreshold;

    @ProtoTag(5)
    private RequestThreshold continuingSegmentSlowThreshold;

    @ProtoTag(6)
    private StallConfiguration stallConfig;

    @ProtoTag(7)
    private PercentileConfiguration percentileConfig;


    public BTRequestThresholds() {
    }

    public RequestThreshold getStartingNodeSlowThreshold() {
        return startingNodeSlowThreshold;
    }

    public void setStartingNodeSlowThreshold(RequestThreshold startingNodeSlowThreshold) {
        this.startingNodeSlowThreshold = startingNodeSlowThreshold;
    }

    public RequestThreshold getExitCallSlowThreshold() {
        return exitCallSlowThreshold;
    }

    public void setExitCallSlowThreshold(RequestThreshold exitCallSlowThreshold) {
        this.exitCallSlowThreshold = exitCallSlowThreshold;
    }

    public RequestThreshold getContinuingSegmentSlowThreshold() {
        return continuingSegmentSlowThreshold;
    }

    public void setContinuingSegmentSlowThreshold(RequestThreshold continuingSegmentSlowThreshold) {
        this.continuingSegmentSlowThreshold = continuingSegmentSlowThreshold;
    }

    public void setStartingNodeExtremelySlowThreshold(RequestThreshold startingNodeExtremelySlowThreshold) {
        this.startingNodeExtremelySlowThreshold = startingNodeExtremelySlowThreshold;
    }

    public RequestThreshold getStartingNodeExtremelySlowThreshold() {
        return startingNodeExtremelySlowThreshold;
    }

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    public PercentileConfiguration getPercentileConfig() {
        return percentileConfig;
    }

    public void setPercentileConfig(PercentileConfiguration percentileConfig) {
        this.percentileConfig = percentileConfig;
    }
    private static final String[] toStringLabels = new String[6];

    // Decodes the XOR-masked labels used by toString().
    static {

            char[] stringArray = "".toCharArray();
        int numChars = stringArray.length;
        for (int k = 0; numChars > k; k++) {
            stringArray[k] ^= "\u0006\u0015/W|".toCharArray()[k % "\u0006\u0015/W|".toCharArray().length];
        }

        toStringLabels[0] = new String(stringArray).intern();


            stringArray = "".toCharArray();
        numChars = stringArray.length;
        for (int k = 0; numChars > k; k++) {
            stringArray[k] ^= "\u0006\u0015/W|".toCharArray()[k % "\u0006\u0015/W|".toCharArray().length];

        }

        toStringLabels[1] = new String(stringArray).intern();


            stringArray = "".toCharArray();
        numChars = stringArray.length;
        for (int k = 0; numChars > k; k++) {
            stringArray[k] ^= "\u0006\u0015/W|".toCharArray()[k % "\u0006\u0015/W|".toCharArray().length];

        }

        toStringLabels[2] = new String(stringArray).intern();


            stringArray = "".toCharArray();
        numChars = stringArray.length;
        for (int k = 0; numChars > k; k++) {
            stringArray[k] ^= "\u0006\u0015/W|".toCharArray()[k % "\u0006\u0015/W|".toCharArray().length];

        }

        toStringLabels[3] = new String(stringArray).intern();


            stringArray = "".toCharArray();
        numChars = stringArray.length;
        for (int k = 0; numChars > k; k++) {
            stringArray[k] ^= "\u0006\u0015/W|".toCharArray()[k % "\u0006\u0015/W|".toCharArray().length];

        }

        toStringLabels[4] = new String(stringArray).intern();


            stringArray = "".toCharArray();
        numChars = stringArray.length;
        for (int k = 0; numChars > k; k++) {
            stringArray[k] ^= "\u0006\u0015/W|".toCharArray()[k % "\u0006\u0015/W|".toCharArray().length];

        }

        toStringLabels[5] = new String(stringArray).intern();

    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (getStartingNodeSlowThreshold() != null) builder.append(toStringLabels[1]).append(toStringLabels[5]).append(getStartingNodeSlowThreshold().getStandardDeviationThreshold()).append(toStringLabels[2]).append(getStartingNodeSlowThreshold().getStaticThresholdInMillis()).append(toStringLabels[3]);
        if (getStartingNodeExtremelySlowThreshold() != null) builder.append(toStringLabels[0]).append(toStringLabels[5]).append(getStartingNodeExtremelySlowThreshold().getStandardDeviationThreshold()).append(toStringLabels[2]).append(getStartingNodeExtremelySlowThreshold().getStaticThresholdInMillis()).append(toStringLabels[3]);
        if (getContinuingSegmentSlowThreshold() != null) builder.append(toStringLabels[4]).append(toStringLabels[5]).append(getContinuingSegmentSlowThreshold().getStandardDeviationThreshold()).append(toStringLabels[2]).append(getContinuingSegmentSlowThreshold().getStaticThresholdInMillis()).append(toStringLabels[3]);
        builder.append(stallConfig);
        builder.append(" ").append(percentileConfig);
        return builder.toString();
    }

    public static BTRequestThresholds getDefaultThresholds() {
        BTRequestThresholds thresholds = new BTRequestThresholds();
        RequestThreshold startingSlow = new RequestThreshold();
        startingSlow.setEvaluationType(ThresholdEvaluationType.STANDARD_DEVIATION);
        startingSlow.setStandardDeviationThreshold(3.0F);
        startingSlow.setPercentageThresholdEvaluationMinutes(120);
        thresholds.setStartingNodeSlowThreshold(startingSlow);

        RequestThreshold startingVerySlow = new RequestThreshold();
        startingVerySlow.setEvaluationType(ThresholdEvaluationType.STANDARD_DEVIATION);
        startingVerySlow.setStandardDeviationThreshold(4.0F);
        startingVerySlow.setPercentageThresholdEvaluationMinutes(120);
        thresholds.setStartingNodeExtremelySlowThreshold(startingVerySlow);


        thresholds.setContinuingSegmentSlowThreshold(startingSlow);
        thresholds.setExitCallSlowThreshold(startingSlow);

        thresholds.setStallConfig(StallConfiguration.getDefaultStallConfiguration());

        thresholds.setPercentileConfig(PercentileConfiguration.getDefaultPercentileConfiguration());
        return thresholds;
    }


}
