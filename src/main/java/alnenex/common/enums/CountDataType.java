/*
 * Kinds of statistic counters; only the constant names carry values.
 */
package alnenex.common.enums;

/**
 * 统计数据类型，见StatisticService.updateCountData
 */
public enum CountDataType {
    HttpNear, HttpRemote, USB, SD, PUBLICNUM, AIRNear, AIRRemote, NEAR, NET
}
