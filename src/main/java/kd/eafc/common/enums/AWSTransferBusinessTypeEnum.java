package kd.eafc.common.enums;

/**
 * The AWS 分类代码 types, with the element that holds each business record in a business XML
 * file, from its root.
 */
public enum AWSTransferBusinessTypeEnum {
    PZ("会计凭证", "凭证"),
    ZB("会计账簿", "账簿"),
    BG("财务会计报告", "报表"),
    QT("其他会计资料", "资料");

    private final String businessTypeName;

    private final String xmlPath;

    AWSTransferBusinessTypeEnum(String businessTypeName, String xmlPath) {
        this.businessTypeName = businessTypeName;
        this.xmlPath = xmlPath;
    }

    /**
     * The type of a 分类代码, or null for an unknown code.
     */
    public static AWSTransferBusinessTypeEnum getByAWSBusinessType(String awsBusinessType) {
        for (AWSTransferBusinessTypeEnum type : values()) {
            if (type.name().equals(awsBusinessType)) {
                return type;
            }
        }
        return null;
    }

    public String getBusinessTypeName() {
        return businessTypeName;
    }

    public String getXmlPath() {
        return xmlPath;
    }
}
