package kd.eafc.collect.service.transfer.aws;

/**
 * Picks the analysis service for a business type; one service serves every type, since the types
 * differ only in the mapping rows that it reads.
 */
public class AnalysisServiceFactory {

    private final AWSTransferAnalysisService analysisService = new AWSTransferAnalysisService();

    public AWSTransferAnalysisService getAnalysisServiceByBusinessType(String businessType) {
        return analysisService;
    }
}
