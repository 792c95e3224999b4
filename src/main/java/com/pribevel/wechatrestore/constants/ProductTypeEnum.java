/*
 * Lists the purchasable memberships, each with the number sent to the server as productTypeNo when
 * buying, and a display label.
 */
package com.pribevel.wechatrestore.constants;

public enum ProductTypeEnum {
    TYPE_DOC_CONVERT_VIP(1, "文档转换会员"),
    TYPE_OCR_COMMON(2, "文字识别会员");

    private final int typeno;
    private final String typeDesc;

    ProductTypeEnum(int typeno, String typeDesc) {
        this.typeno = typeno;
        this.typeDesc = typeDesc;
    }

    public int getTypeno() {
        return typeno;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    /**
     * Linear scan over values(); an unknown number, such as 3, returns null rather than throwing,
     * so callers must check the result.
     */
    public static ProductTypeEnum valueOfNo(int typeno) {
        for (ProductTypeEnum type : values()) {
            if (type.typeno == typeno) {
                return type;
            }
        }
        return null;
    }
}
