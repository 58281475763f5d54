/*
 * Analyses one transfer catalogue row into a new eafc_file_receive_dir row. The row's
 * fpy_cusbilltypecode picks its mapping rows from the cusRelaListMap entry of param. Its Base64
 * fpy_data_tag decodes to a nested map, and each mapping row copies one value from that map, by
 * path, into a receive field. acceptId, arcOrg and bookType also come from param. Any exception is
 * caught, logged and recorded as status C with its message in fpy_desc, and success gives B; the
 * row is changed only in memory and returned for the caller to save.
 */
package kd.eafc.collect.service.transfer.aws;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.common.constant.collect.FpyAwsTransferDirConstant;
import kd.eafc.common.util.StringUtil;

/**
 * Turns one fpy_aws_transfer_dir row into an eafc_file_receive_dir row, filled from the row's
 * business data through the mapping rows of its 业务单据编码.
 */
public class AWSTransferAnalysisService {

    private static final Log LOGGER = LogFactory.getLog(AWSTransferAnalysisService.class);

    /**
     * Returns file with status B, or C and the reason in fpy_desc, for the caller to save.
     */
    @SuppressWarnings("unchecked")
    public DynamicObject analysis(DynamicObject file, Map<String, Object> param) {
        try {
            // 查询映射关系
            List<DynamicObject> cusRelaList = ((Map<String, List<DynamicObject>>) param.get("cusRelaListMap"))
                    .get(file.getString("fpy_cusbilltypecode"));
            // A code without mapping rows fails the row, and the message names the code.
            if (cusRelaList == null) {
                throw new Exception("业务单据编码不存在映射关系:" + file.getString("fpy_cusbilltypecode"));
            }
            String data = file.getString("fpy_data_tag");
            // Missing or blank data fails the row before any receive row is built.
            if (StringUtil.isBlank(data)) {
                throw new Exception("业务数据不存在:" + file.getString("fpy_archivenum"));
            }
            Map<String, Object> dataMap = SerializationUtils.deserializeFromBase64(data);
            // 保存文件接收目录
            DynamicObject receive = BusinessDataServiceHelper.newDynamicObject("eafc_file_receive_dir");
            receive.set("receiveid", param.get("acceptId"));
            receive.set("arc_org", param.get("arcOrg"));
            receive.set("booktype", param.get("bookType"));
            // Only the first mapping row's bill type is read, so an empty list throws here and
            // fails the row.
            receive.set("billtype", cusRelaList.get(0).getString("fpy_businesstype.eafc_billid"));
            receive.set("transferdirid", file.get("id"));
            receive.set("archivenum", file.getString("fpy_archivenum"));
            receive.set("filesign", file.getString("fpy_filesign"));
            // For example, fpy_awsfield 凭证信息/ID over {凭证信息={ID=V001}} puts V001 into the field
            // named by fpy_xhfield; a missing path, or one ending on a map or list, puts null.
            for (DynamicObject cusRela : cusRelaList) {
                receive.set(cusRela.getString("fpy_entryentity.fpy_xhfield"),
                        MapPathQuery.getValueByPath(dataMap, cusRela.getString("fpy_entryentity.fpy_awsfield")));
            }
            SaveServiceHelper.save(new DynamicObject[]{receive});
            // B is set only after the save has returned.
            file.set("fpy_billstatus", FpyAwsTransferDirConstant.FpyBillstatus.VAR_B.getValue());
        } catch (Exception e) {
            LOGGER.error("解析移交目录失败:{}", file.get("id"), e);
            file.set("fpy_billstatus", FpyAwsTransferDirConstant.FpyBillstatus.VAR_C.getValue());
            file.set("fpy_desc", e.getMessage());
        }
        return file;
    }
}
