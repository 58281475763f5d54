package kd.eafc.common.constant.collect;

/**
 * The transfer batch, fpy_aws_transfer.
 */
public class FpyAwsTransferConstant {

    /**
     * fpy_billstatus: B finished, C failed.
     */
    public enum FpyBillstatus {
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
