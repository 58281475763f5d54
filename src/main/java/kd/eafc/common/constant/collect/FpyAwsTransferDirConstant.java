package kd.eafc.common.constant.collect;

/**
 * The transfer catalogue row, fpy_aws_transfer_dir.
 */
public class FpyAwsTransferDirConstant {

    /**
     * fpy_billstatus: A to analyse, B analysed, C failed.
     */
    public enum FpyBillstatus {
        VAR_A("A"),
        VAR_B("B"),
        VAR_C("C");

        private final String value;

        FpyBillstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
