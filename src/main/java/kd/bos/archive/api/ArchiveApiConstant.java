package kd.bos.archive.api;

/**
 * 归档API公共常量
 */
public interface ArchiveApiConstant {
}
