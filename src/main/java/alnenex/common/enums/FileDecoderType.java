/*
 * Task kinds whose ordinals, 0 and 1, sit one below the task codes.
 */
package alnenex.common.enums;

/**
 * 文件加解密类型(任务类型 1-加密 2-解密)
 */
public enum FileDecoderType {
    ENCRYPTION, DECRYPTION
}
