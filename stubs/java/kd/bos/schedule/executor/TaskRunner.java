/*
 * Stand-in for the host platform's scheduler, which is not rebuilt. TaskRunner <package.zip>
 * [batchNum] seeds the master records that users keep on the host, submits the package as a
 * transfer batch with its acceptance, runs the task once on it and prints what the task wrote.
 */
package kd.bos.schedule.executor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.task.AWSTransferAnalysisTask;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;

public class TaskRunner {

    public static void main(String[] args) throws Exception {
        String batchNum = args.length > 1 ? args[1] : "AWS" + System.currentTimeMillis();
        seed();
        try (InputStream inputStream = new FileInputStream(args[0])) {
            run(batchNum, inputStream);
        }
        print("fpy_aws_transfer", "fpy_batchnum", batchNum);
        print("eafc_handoveraccept", "lot", batchNum);
        print("fpy_aws_transfer_file", "fpy_batchnum", batchNum);
        print("fpy_aws_transfer_dir", "fpy_batchnum", batchNum);
        print("eafc_file_receive_dir", "receiveid", ORM.find("eafc_handoveraccept", filter("lot", batchNum)).get(0).get("id"));
    }

    /**
     * The org/book-type mapping, the archive org and the AWS field mappings, once per JVM.
     */
    public static synchronized void seed() {
        if (ORM.create().count(TaskRunner.class.getName(), "eafc_arc_org", filter("number", "EAFC01")) > 0) {
            return;
        }
        save("eafc_orgbooktype_mapping", "accountbookno", "AWS001", "orgno", "EAFC01",
                "institutionissuesno", "01", "institutionissuesname", "企业会计准则");
        save("eafc_arc_org", "number", "EAFC01", "name", "财务共享中心", "enable", EafcArcOrgConstant.Enable.VAR_1.getValue());
        cusRela("JZPZ", "gl_voucher", "voucherno", "凭证信息/凭证号", "amount", "凭证信息/金额");
        cusRela("ZCFZB", "balancesheet", "reportname", "报表名称", "period", "会计期间");
    }

    /**
     * Uploads the package, saves the batch and its acceptance, and runs the task on them.
     */
    public static void run(String batchNum, InputStream zip) {
        String fileUrl = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(batchNum + ".zip", "aws_transfer/" + batchNum + ".zip", zip));
        save("fpy_aws_transfer", "fpy_batchnum", batchNum, "fpy_fileurl", fileUrl, "fpy_billstatus", "A");
        save("eafc_handoveraccept", "lot", batchNum, "startdate", new Date());
        execute(batchNum);
    }

    public static void execute(String batchNum) {
        Map<String, Object> map = new HashMap<>();
        map.put("batchNum", batchNum);
        new AWSTransferAnalysisTask().execute(new RequestContext(), map);
    }

    public static DynamicObject save(String entityName, Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    public static QFilter[] filter(String property, Object value) {
        return new QFilter[]{new QFilter(property, "=", value)};
    }

    private static void cusRela(String billTypeCode, String billId, String... xhAndAwsFields) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int i = 0; i < xhAndAwsFields.length; i += 2) {
            DynamicObject entry = new DynamicObject("fpy_entryentity");
            entry.set("fpy_xhfield", xhAndAwsFields[i]);
            entry.set("fpy_awsfield", xhAndAwsFields[i + 1]);
            entries.add(entry);
        }
        save("fpy_aws_transfer_cusrela", "fpy_billtypecode", billTypeCode,
                "fpy_businesstype", save("eafc_billtype", "eafc_billid", billId), "fpy_entryentity", entries);
    }

    private static void print(String entityName, String property, Object value) {
        System.out.println(entityName + ":");
        ORM.find(entityName, filter(property, value)).forEach(row -> System.out.println("  " + row));
    }
}
