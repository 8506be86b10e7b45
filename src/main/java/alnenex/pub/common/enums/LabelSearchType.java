/*
 * Chooses whether a label search matches on the label name or on the file name.
 */
package alnenex.pub.common.enums;

public enum  LabelSearchType {
    BY_LABLE_NAME,
    BY_FILE_NAME
}
