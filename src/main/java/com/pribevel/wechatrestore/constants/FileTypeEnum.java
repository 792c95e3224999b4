/*
 * Groups file extensions, each lowercase with its leading dot, under the document kinds the
 * features accept; the lists are matched against path suffixes when searching device media.
 */
package com.pribevel.wechatrestore.constants;

import java.util.Arrays;
import java.util.List;

public enum FileTypeEnum {
    WORD(".doc", ".docx"),
    EXCEL(".xls", ".xlsx"),
    PPT(".ppt", ".pptx"),
    PDF(".pdf"),
    IMAGE(".jpg", ".jpeg", ".png", ".bmp");

    private final List<String> fileExtensionWithDot;

    FileTypeEnum(String... extensions) {
        this.fileExtensionWithDot = Arrays.asList(extensions);
    }

    public List<String> getFileExtensionWithDot() {
        return fileExtensionWithDot;
    }
}
