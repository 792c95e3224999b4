/*
 * Catalogues each conversion or recognition feature with a display label, the source file type it
 * accepts and the extension its output gets. The constant name itself is sent to the server as the
 * "ability" parameter and carried in intents, so renaming a constant changes what the server
 * receives. The product type decides which membership covers the feature.
 */
package com.pribevel.wechatrestore.constants;

public enum AbilityEnum {
    WORD_TO_PDF("Word转PDF", FileTypeEnum.WORD, ".pdf"),
    EXCEL_TO_PDF("Excel转PDF", FileTypeEnum.EXCEL, ".pdf"),
    PPT_TO_PDF("PPT转PDF", FileTypeEnum.PPT, ".pdf"),
    IMAGE_TO_PDF("图片转PDF", FileTypeEnum.IMAGE, ".pdf"),
    PDF_TO_WORD("PDF转Word", FileTypeEnum.PDF, ".docx"),
    PDF_TO_EXCEL("PDF转Excel", FileTypeEnum.PDF, ".xlsx"),
    PDF_TO_PPT("PDF转PPT", FileTypeEnum.PDF, ".pptx"),
    PDF_TO_IMAGE("PDF转图片", FileTypeEnum.PDF, ".jpg"),
    PDF_TO_TIFF("PDF转TIFF", FileTypeEnum.PDF, ".tiff"),
    WORD_TO_IMAGE("Word转图片", FileTypeEnum.WORD, ".jpg"),
    EXCEL_TO_IMAGE("Excel转图片", FileTypeEnum.EXCEL, ".jpg"),
    PPT_TO_IMAGE("PPT转图片", FileTypeEnum.PPT, ".jpg"),
    PDF_ADD_WATER("PDF加水印", FileTypeEnum.PDF, ".pdf"),
    OCR_COMMON_TEXT("通用文字识别", FileTypeEnum.IMAGE, ".txt");

    private final String desc;
    private final FileTypeEnum srcFileType;
    private final String targetFileExtension;

    AbilityEnum(String desc, FileTypeEnum srcFileType, String targetFileExtension) {
        this.desc = desc;
        this.srcFileType = srcFileType;
        this.targetFileExtension = targetFileExtension;
    }

    public String getDesc() {
        return desc;
    }

    public FileTypeEnum getSrcFileType() {
        return srcFileType;
    }

    public String getTargetFileExtension() {
        return targetFileExtension;
    }

    /**
     * Only OCR_COMMON_TEXT maps to the text-recognition membership; every other constant,
     * including any added later, falls to the document-conversion membership.
     */
    public ProductTypeEnum getProductType() {
        return this == OCR_COMMON_TEXT ? ProductTypeEnum.TYPE_OCR_COMMON : ProductTypeEnum.TYPE_DOC_CONVERT_VIP;
    }
}
