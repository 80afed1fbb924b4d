/*
 * Holds the resumable state of an archive progress: task and entity identity, run count, time
 * used, sharding position and up to three nested description levels. The state is saved by
 * Java-serializing the object and Base64-encoding the bytes, and restored by the static reverse
 * call, so subclass fields must stay serializable. Subclasses define store(boolean), and store()
 * always calls it with force set to true.
 */
package kd.bos.archive.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.archive.ArchiveLogable;
import kd.bos.bundle.BosRes;
import kd.bos.exception.KDExceptionKit;
import kd.bos.xdb.util.DateUtil;

abstract class BaseProgress implements IProgress, Serializable, ArchiveLogable {
	private static final long serialVersionUID = -8345327702729155660L;
	protected long taskId;
	protected String entitynumber;
	protected int runRound = 0;
	protected long tsUsed = 0l;
	protected long tsLastFrom = 0l;
	protected boolean continueSharding = false;
	protected boolean needDel = false;
	protected Object toPk = null;
	/**
	 * 迁移分片号
	 */
	protected long movingShardingIndex = -1l;

	/**
	 * Because this field is transient, serialize does not write it, and it reads back as 0 after
	 * unserialize.
	 */
	protected transient long tsLastStore = 0l;

	protected String progressType;
	protected String execSql;
	protected Map<String, Object> progressDescMap = new HashMap<>();

	@Override
	public Object getToPk() {
	    return toPk;
	}

	@Override
	public void setToPk(Object toPk) {
	    this.toPk = toPk;
	}

	public long getMovingShardingIndex() {
	    return movingShardingIndex;
	}

	public void setMovingShardingIndex(long movingShardingIndex) {
	    this.movingShardingIndex = movingShardingIndex;
	}

	/**
	 * A null value removes the key instead of storing null, so progressDesc never shows entries
	 * with null values.
	 */
	@Override
	public void setProgressDesc(String key, Object value) {
	    if (value == null) {
	        this.progressDescMap.remove(key);
	        return;
	    }
	    this.progressDescMap.put(key, value);
	}

	@Override
	public void setProgressDesc_1(Object value) {
	    setProgressDesc("p1", value);
	    setProgressDesc_2(null);
	    setProgressDesc_3(null);
	}

	@Override
	public void setProgressDesc_2(Object value) {
	    setProgressDesc("p2", value);
	    setProgressDesc_3(null);
	}

	@Override
	public void setProgressDesc_3(Object value) {
	    setProgressDesc("p3", value);
	}

	public void incRunRound() {
	    this.runRound ++;
	}

	public String getProgressType() {
	    return this.progressType;
	}
	public void setProgressType(String progressType) {
	    this.progressType = progressType;
	}

	public String getExecSql() {
	    return this.execSql;
	}
	@Override
	public void setExecSql(String execSql) {
	    this.execSql = execSql;
	}

	@Override
	public boolean isNeedDel() {
	    return needDel;
	}

	@Override
	public void setNeedDel(boolean needDel) {
	    this.needDel = needDel;
	}

	/**
	 * 用了多久秒转成格式：XX时XX分XX秒
	 */
	public String formatUsedTS() {
	    // Worked example: a tsUsed of 3725000 ms gives s 3725, m 62 and h 1, and the hour branch
	    // formats 1, 2 and 5. Anything under one second floors to 0 seconds.
	    long s = this.tsUsed / 1000l;
	    if (s < 60l) {
	        return BosRes.get("bos-archive", "ArchiveProgress_1", "{0}秒", new Object[] {s});
	    }

	    long m = s / 60l;
	    if (m < 60l) {
	        return BosRes.get("bos-archive", "ArchiveProgress_2", "{0}分钟{1}秒", new Object[] {m, s % 60l});
	    }

	    long h = m / 60l;
	    return BosRes.get("bos-archive", "ArchiveProgress_3", "{0}时{1}分钟{2}秒", new Object[] {h, m % 60l, s % 60l});
	}

	public String progressDesc() {
	    return this.progressDescMap.toString();
	}

	public String progressSign() {
	    return serialize();
	}

	/**
	 * Writes the whole object graph, including subclass fields and the values in progressDescMap,
	 * so any value put in the map must be serializable or the call throws, wrapped as a runtime
	 * exception.
	 */
	public String serialize() {
	    try {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        ObjectOutputStream os = new ObjectOutputStream(out);
	        os.writeObject(this);

	        return Base64.getEncoder().encodeToString(out.toByteArray());
	    }
	    catch (Exception e) {
	        throw KDExceptionKit.wrapRuntimeException(e);
	    }
	}

	/**
	 * Decodes the Base64 text, reads an object and casts it. Malformed input, an unknown class or
	 * an object that is not a BaseProgress all surface as a wrapped runtime exception.
	 */
	public static BaseProgress unserialize(String s) {
	    try {
	        ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
	        ObjectInputStream is = new ObjectInputStream(in );

	        return (BaseProgress)is.readObject();
	    }
	    catch (Exception e) {
	        throw KDExceptionKit.wrapRuntimeException(e);
	    }
	}

	public boolean isContinueSharding() {
	    // 避免出现没有主键 还连续分超大片(toPk != null)的时候保持不变
	    return continueSharding && toPk != null;
	}

	public void setContinueSharding(boolean continueSharding) {
	    this.continueSharding = continueSharding;
	}

	public String progress() {
	    return BosRes.get("bos-archive", "ArchiveProgress_0", "已执行{0}次, 已用时{1}, 最近开始时间{2}", new Object[] {
	            this.runRound, formatUsedTS(),
              DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.tsLastFrom))
        });
	}

	@Override
	public abstract void store(boolean force);

	@Override
	public void store() {
	    store(true);
	}
}
