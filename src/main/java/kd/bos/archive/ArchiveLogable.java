/*
 * Gives every implementing class a shared log named after this interface.
 */
package kd.bos.archive;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 归档日志：实现该接口即可直接使用 log
 */
public interface ArchiveLogable {

	Log log = LogFactory.getLog(ArchiveLogable.class);
}
