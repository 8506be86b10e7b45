/*
 * Stored by ordinal, so reordering these constants changes the meaning of saved values.
 */
package alnenex.common.enums;

/**
 * 去重任务状态，按ordinal存库：0-正在去重 1-完成，未处理 2-处理完成
 */
public enum RepeatTaskState {
    RUNNING, SUCCESS_NO_DEAL, SUCCESS_DEALT
}
