/*
 * Exercises TableManager against two live database routes, a PostgreSQL pair and a
 * MySQL-compatible pair, through one shared scenario in run, and checks that a SQL Server route
 * gets no meta implementation. run first drops every table an earlier run may have left, then
 * builds a business table with a primary key, a second index, a column comment and a non-zero char
 * default. It derives the tran, cross, helper, copy and back-up tables from that table and
 * compares their columns, keys and indexes with the source. Names are compared in lower case or
 * ignoring case, so the checks do not depend on the case each database reports.
 */
package kd.bos.archive.tablemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.IndexInfo;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.archive.task.config.ArchiveFieldType;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.host.HostStart;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * TableManager on a PostgreSQL route (biz -> arc1) and a MySQL route served by MariaDB (mybiz -> myarc).
 */
public class TableManagerTest {

    /**
     * Appended both to the archive route key and to the logic table name, and passed to
     * TableManager, so the pk and index names it derives carry it too.
     */
    private static final String LOGIC_SUFFIX = "$aa";

    /**
     * JUnit makes a new test object for each test method, so each test gets this reference afresh.
     */
    private final TableManager tm = TableManager.get();

    @BeforeClass
    public static void boot() {
        // Runs once, before any test of the class opens a route.
        HostStart.boot();
    }

    /**
     * pg = true selects the PostgreSQL DDL and the archive-style pk and index names expected
     * later.
     */
    @Test
    public void postgresql() throws SQLException {
        run("biz", "arc1", "t_tmpg", true);
    }

    @Test
    public void mysql() throws SQLException {
        run("mybiz", "myarc", "t_tmmy", false);
    }

    @Test
    public void unsupportedDatabaseIsRefused() {
        // The route is defined only through a system property; getMeta must refuse it with
        // UnsupportedOperationException, and reaching fail means a meta was returned.
        System.setProperty("db.route.tmmssql.url", "jdbc:sqlserver://localhost:1433;databaseName=x");
        try {
            MetaFactory.getMeta(DBRoute.of("tmmssql"));
            fail("MSSQL has no meta implementation");
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().contains("MSSQL"));
        }
    }

    /**
     * t is the business table name; the archive side uses arcKey plus the suffix as route and t
     * plus the suffix as table.
     */
    private void run(String bizKey, String arcKey, String t, boolean pg) throws SQLException {
        DBRoute biz = DBRoute.of(bizKey);
        // For example "arc1" becomes the route key "arc1$aa".
        DBRoute arc = DBRoute.of(arcKey + LOGIC_SUFFIX);
        String logic = t + LOGIC_SUFFIX;
        ArchiveName an = ArchiveName.of(t);
        String tran = an.getArchiveTranTable(3);
        // Drops the table, its copy, tran table 3 and its back-up, pkm table 2, and the map and pk
        // tables, so the scenario starts from nothing even after an aborted run.
        for (String old : new String[]{t, t + "_cp", tran, tran + "_bk", an.getArchivePkmTable(2), an.getArchiveMapTable(), an.getArchivePkTable()}) {
            tm.dropTable(biz, old);
        }
        tm.dropTable(arc, logic);

        // business table: primary key, a second index, column comments, a char default other than '0'
        if (pg) {
            DB.execute(biz, "create table " + t + "(fid bigint not null, fnumber varchar(50) default ' ' not null, fstatus char(1) default 'A' not null,"
                    + " fqty int default 0 not null, constraint pk_" + t + " primary key (fid))");
            DB.execute(biz, "comment on column " + t + ".fnumber is '编码'");
            // a table of the same name in another schema is not this table
            DB.execute(biz, "create schema if not exists other");
            // Created with "if not exists" so reruns work; its single column fother would show up
            // in the column check below if schemas were mixed.
            DB.execute(biz, "create table if not exists other." + t + "(fother int)");
        } else {
            DB.execute(biz, "create table " + t + "(fid bigint not null primary key, fnumber varchar(50) default ' ' not null comment '编码',"
                    + " fstatus char(1) default 'A' not null, fqty int default 0 not null)");
        }
        // The second index that srcIndex captures and that is later re-added on the archive side.
        DB.execute(biz, "create index idx_" + t + " on " + t + "(fnumber)");
        assertTrue(tm.existTable(biz, t));
        assertEquals(list("fid", "fnumber", "fstatus", "fqty"), names(tm.getColumns(biz, t)));
        PkInfo srcPk = tm.getPkInfo(biz, t);
        assertEquals("fid", srcPk.getColumnNameList().get(0).getColumn());
        // index throws an AssertionError when the named index is missing.
        IndexInfo srcIndex = index(tm.getIndexInfos(biz, t), "idx_" + t);

        // tran table (a repeat call finds it there)
        assertEquals(tran, tm.createTranTable(biz, t, 3, LOGIC_SUFFIX, false));
        tm.createTranTable(biz, t, 3, LOGIC_SUFFIX, false);
        // The tran table must have the business columns in the same order.
        assertEquals(names(tm.getColumns(biz, t)), names(tm.getColumns(biz, tran)));

        // cross table on the archive route under the logic name, pk and index under the archive names
        tm.createCrossTable(biz, arc, t, logic, LOGIC_SUFFIX);
        assertTrue(tm.existTable(arc, logic));
        List<Column> columns = tm.getColumns(arc, logic);
        assertEquals(names(tm.getColumns(biz, t)), names(columns));
        // Element 1 is fnumber, so this checks that its column comment reached the archive table.
        assertEquals("编码", columns.get(1).getColumnComment());
        DB.execute(arc, "insert into " + logic + " (fid) values (1)");
        // Only fid is inserted, so fstatus reads "A" only if the char default was copied.
        assertEquals("A", DB.query(arc, "select fstatus from " + logic, rs -> rs.next() ? rs.getString(1) : null));
        // The same id, -1, goes to createPkIndex below, so the re-created pk gets the same name.
        String suffix = ArchiveName.getArchiveIndexSuffix(-1L);
        // MySQL always names the primary key index PRIMARY and keeps the business index name; on
        // PostgreSQL both come from ArchiveName with the index suffix and the logic suffix.
        String pkName = pg ? ArchiveName.of("pk_" + t).getArchiveIndex(suffix, LOGIC_SUFFIX) : "PRIMARY";
        String indexName = pg ? ArchiveName.of("idx_" + t).getArchiveIndex(suffix, LOGIC_SUFFIX) : "idx_" + t;
        assertEquals(pkName, tm.getPkInfo(arc, logic).getIndexName());
        assertEquals("fnumber", index(tm.getIndexInfos(arc, logic), indexName).getColumnNameList().get(0).getColumn());

        // pk index: dropped and made again from the business pk
        tm.dropPkIndex(arc, logic, pkName);
        // After the drop getPkInfo still returns an object, only with a null index name.
        assertNull(tm.getPkInfo(arc, logic).getIndexName());
        tm.createPkIndex(arc, logic, srcPk, -1L, LOGIC_SUFFIX);
        assertEquals(pkName, tm.getPkInfo(arc, logic).getIndexName());

        // index: dropped and added again from the business index
        tm.dropIndex(arc, logic, indexName);
        // Only the primary key index remains, so 1; addIndex brings it back to 2.
        assertEquals(1, tm.getIndexInfos(arc, logic).size());
        tm.addIndex(arc, logic, srcIndex);
        assertEquals(2, tm.getIndexInfos(arc, logic).size());

        // an added and a dropped column
        Column added = new Column();
        added.setColumnName("fnew");
        added.setDataType("varchar");
        added.setDataLength(30);
        added.setNullable(true);
        // PostgreSQL reports a string default with its ::character varying cast, so the default is
        // given in that form; the MySQL side passes a plain space character.
        added.setDataDefault(pg ? "' '::character varying" : ' ');
        tm.addColumn(arc, logic, added);
        if (pg) {
            // a sequence default keeps the cast inside its call
            DB.execute(arc, "create sequence if not exists " + t + "_seq");
            Column serial = new Column();
            serial.setColumnName("fserial");
            serial.setDataType("int8");
            serial.setNullable(true);
            serial.setDataDefault("nextval('" + t + "_seq'::regclass)");
            tm.addColumn(arc, logic, serial);
            // Dropped again at once so the expected column list below is the same for both
            // databases.
            tm.dropColumn(arc, logic, "fserial");
        }
        // fnew was appended at the end and fqty removed, giving fid, fnumber, fstatus, fnew.
        tm.dropColumn(arc, logic, "fqty");
        assertEquals(list("fid", "fnumber", "fstatus", "fnew"), names(tm.getColumns(arc, logic)));

        // helper tables, copy, back-up
        tm.createTranMvTable(biz, t, false, 2, PkTypeEnum.pk_long);
        // The pkm table for index 2 has exactly fid, fbillid and findex.
        assertEquals(list("fid", "fbillid", "findex"), names(tm.getColumns(biz, an.getArchivePkmTable(2))));
        tm.createMapTable(biz, t);
        assertTrue(tm.existTable(biz, an.getArchiveMapTable()));
        tm.createPkTable(biz, t, PkTypeEnum.pk_long, new ArchiveIndexDefine[]{
                new ArchiveIndexDefine(t, "fnumber", ArchiveFieldType.STRING), new ArchiveIndexDefine(t, "fdate", ArchiveFieldType.DATE)});
        // fpk and farchiveroute come first, then one column per index define; the pk table carries
        // 3 indexes.
        assertEquals(list("fpk", "farchiveroute", "fnumber", "fdate"), names(tm.getColumns(biz, an.getArchivePkTable())));
        assertEquals(3, tm.getIndexInfos(biz, an.getArchivePkTable()).size());
        tm.copyStructureTable(biz, t + "_cp", t, "1");
        assertEquals(names(tm.getColumns(biz, t)), names(tm.getColumns(biz, t + "_cp")));
        // The copy keeps the primary key and both indexes of the business table.
        assertEquals("fid", tm.getPkInfo(biz, t + "_cp").getColumnNameList().get(0).getColumn());
        assertEquals(2, tm.getIndexInfos(biz, t + "_cp").size());
        tm.backTable(biz, tran, tran + "_bk");
        // backTable leaves the tran table gone and the back-up present.
        assertFalse(tm.existTable(biz, tran));
        assertTrue(tm.existTable(biz, tran + "_bk"));

        // Only the cross table is dropped here; the business-side tables stay until the next run's
        // opening clean-up.
        tm.dropTable(arc, logic);
        assertFalse(tm.existTable(arc, logic));
    }

    /**
     * Matches ignoring case; when nothing matches the AssertionError gives the index count to help
     * diagnose.
     */
    private static IndexInfo index(List<IndexInfo> infos, String name) {
        for (IndexInfo info : infos) {
            if (name.equalsIgnoreCase(info.getIndexName())) {
                return info;
            }
        }
        throw new AssertionError("no index " + name + " in " + infos.size() + " indexes");
    }

    private static List<String> names(List<Column> columns) {
        List<String> names = new ArrayList<>();
        for (Column c : columns) {
            // Lower-cased so column lists compare equal whatever case the database reports.
            names.add(c.getColumnName().toLowerCase());
        }
        return names;
    }

    /**
     * Returns an ArrayList; List.equals compares elements in order, so it matches names' result.
     */
    private static List<String> list(String... names) {
        List<String> l = new ArrayList<>();
        Collections.addAll(l, names);
        return l;
    }
}
