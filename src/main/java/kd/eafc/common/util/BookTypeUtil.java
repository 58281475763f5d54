package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BookTypeUtil {

    /**
     * The book type of an archive org with the institution issues' number, created with their
     * name where the org has none yet.
     */
    public static DynamicObject getBookType(String orgNo, String issuesNo, String issuesName) {
        DynamicObject bookType = BusinessDataServiceHelper.loadSingle("eafc_booktype", new QFilter[]{
                new QFilter("orgno", "=", orgNo),
                new QFilter("number", "=", issuesNo)
        });
        if (bookType == null) {
            bookType = BusinessDataServiceHelper.newDynamicObject("eafc_booktype");
            bookType.set("orgno", orgNo);
            bookType.set("number", issuesNo);
            bookType.set("name", issuesName);
            SaveServiceHelper.save(new DynamicObject[]{bookType});
        }
        return bookType;
    }
}
