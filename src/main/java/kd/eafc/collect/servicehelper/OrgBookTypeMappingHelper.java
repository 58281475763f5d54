package kd.eafc.collect.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Maps an AWS account book to an archive organisation and its institution issues, as kept in
 * eafc_orgbooktype_mapping.
 */
public class OrgBookTypeMappingHelper {

    /**
     * Where the map's accountBookNo has a mapping, sets it to the archive org number and puts
     * institutionIssuesNo and institutionIssuesName; else the map stays as it is.
     */
    public static void convertOrgAndBookType(Map<String, Object> param) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("eafc_orgbooktype_mapping", new QFilter[]{
                new QFilter("accountbookno", "=", param.get("accountBookNo"))
        });
        if (mapping == null) {
            return;
        }
        param.put("accountBookNo", mapping.getString("orgno"));
        param.put("institutionIssuesNo", mapping.getString("institutionissuesno"));
        param.put("institutionIssuesName", mapping.getString("institutionissuesname"));
    }
}
