/*
 * Picks the table-metadata implementation for a route from its database type: Oracle, DM and YasDB
 * share OracleMetaImpl, MySQL and TiDB share MysqlMetaImpl, PostgreSQL uses PgMetaImpl, and any
 * other type throws UnsupportedOperationException with a localized message naming the type.
 */
package kd.bos.archive.tablemanager.meta;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;

public class MetaFactory {
    public static Imeta getMeta(DBRoute dbRoute) {
        Imeta imeta = null;
        DBType dbType = DB.getDBType(dbRoute);

        switch (dbType) {
            case Oracle:
            case DM:
            case YasDB:
                imeta = OracleMetaImpl.instance;
                break;
            case MySQL:
            case TiDB:
                imeta = MysqlMetaImpl.instance;
                break;
            case PostgreSQL:
                imeta = PgMetaImpl.instance;
                break;
            default:
                throw new UnsupportedOperationException(BosRes.get("bos-archive", "ArchiveService_1", "尚未实现复制表结构和索引: dbType={0}", dbType));
        }

        return imeta;
    }
}
