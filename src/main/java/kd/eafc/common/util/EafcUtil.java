package kd.eafc.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EafcUtil {

    /**
     * The storage folder for files of a type, by day, for instance eafc/aws_transfer/20261216/.
     */
    public static String getInvoiceDir(String type) {
        return "eafc/" + type + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
    }
}
