-- Own tables of the archive module on the base route (PostgreSQL). One statement per ';'.

-- main archive task
create table if not exists t_cbs_archi_task (
	fid bigint not null primary key,
	fentitynumber varchar(100) default ' ',
	ftasktype varchar(20) default 'archive',
	ftasknode varchar(30) default 'taskstart',
	ftaskstatus varchar(2) default '0',
	fconfigid bigint default 0,
	fscheduleid bigint default 0,
	fschedulercdid bigint default 0,
	fbatchnum varchar(36) default ' ',
	fparentid bigint default 0,
	frootid bigint default 0,
	fbarriercount int default 0,
	frunnode varchar(255),
	fhost varchar(100),
	fruninstance varchar(255),
	fretrytimes int default 0,
	flastretrytime timestamp,
	ftotalcount bigint default 0,
	fpendingcount bigint default 0,
	fprogresssign text,
	fprogressdesc varchar(2000),
	fprepk varchar(255),
	fcreatetime timestamp,
	fmodifytime timestamp,
	fstarttime timestamp,
	fendtime timestamp
);
create index if not exists idx_cbs_archi_task_status on t_cbs_archi_task (ftaskstatus, fentitynumber);
create index if not exists idx_cbs_archi_task_root on t_cbs_archi_task (frootid);
create index if not exists idx_cbs_archi_task_schedule on t_cbs_archi_task (fscheduleid);

-- split (page) task of a main task
create table if not exists t_cbs_archi_splittask (
	fid bigint not null primary key,
	ftaskid bigint default 0,
	fentitynumber varchar(100) default ' ',
	ftasknode varchar(30) default 'pkinsert',
	ftaskstatus varchar(2) default '0',
	fseq int default 0,
	findex bigint default 0,
	fpagenum int default 0,
	fpagesize bigint default 0,
	fheadpk varchar(255),
	ftailpk varchar(255),
	fprogresssign text,
	fprogressdesc varchar(2000),
	fcreatetime timestamp,
	fmodifytime timestamp
);
create index if not exists idx_cbs_archi_splittask_task on t_cbs_archi_splittask (ftaskid);

-- pks of an unarchive (reverse) task, in the caller's order
create table if not exists t_cbs_archi_reverse_pk (
	fid bigint not null primary key,
	ftaskid bigint not null,
	fseq int not null,
	fpk varchar(100) not null
);
create index if not exists idx_cbs_archi_reverse_pk on t_cbs_archi_reverse_pk (ftaskid, fseq);

-- per-table sub task of a split task (fparentid: split task id)
create table if not exists t_cbs_archi_subtask (
	fid bigint not null primary key,
	fparentid bigint default 0,
	fentitynumber varchar(100) default ' ',
	fmvtable varchar(100) default ' ',
	ftasktype varchar(20) default 'same',
	ftaskstatus varchar(2) default '0',
	fprogresssign text,
	fprogressdesc varchar(2000),
	fcreatetime timestamp,
	fmodifytime timestamp
);
create index if not exists idx_cbs_archi_subtask_parent on t_cbs_archi_subtask (fparentid, ftasktype);

-- archive rule (bos_cbs_archi_config); fgroupid: the archive database (t_cbs_archi_database)
create table if not exists t_cbs_archi_config (
	fid bigint not null primary key,
	fmasterid bigint default 0,
	fnumber varchar(100) default ' ',
	fname varchar(255) default ' ',
	fbillsetid bigint default 0,
	fentitynumber varchar(100) default ' ',
	ffiltertype varchar(20) default 'bill',
	fmovingtype varchar(2) default '0',
	fconditiontype varchar(2) default '0',
	fcondition text,
	fconditiondesc text,
	fsyncbasedata char(1) default '1',
	fenable char(1) default '0',
	fstatus char(1) default 'C',
	fgroupid bigint default 0,
	fremark varchar(500),
	fcreatorid bigint default 0,
	fmodifierid bigint default 0,
	fcreatetime timestamp,
	fmodifytime timestamp
);
create table if not exists t_cbs_archi_config_l (
	fpkid varchar(36) not null primary key,
	fid bigint default 0,
	flocaleid varchar(20) default ' ',
	fname varchar(255)
);
-- basedata rows of a rule (entry entryentity)
create table if not exists t_cbs_archi_config_e (
	fentryid bigint not null primary key,
	fid bigint default 0,
	fseq int default 0,
	fbd varchar(100) default ' ',
	fbdnumber varchar(100) default ' ',
	fbdname varchar(255),
	fcustom char(1) default '0',
	ftimeattr varchar(100)
);
create index if not exists idx_cbs_archi_config_e_fid on t_cbs_archi_config_e (fid);

-- cascade bill nodes: fnumber is the entity number, fparentid the parent node
create table if not exists t_cbs_archi_cascade (
	fid bigint not null primary key,
	fnumber varchar(100) default ' ',
	fname varchar(255),
	fparentid bigint default 0,
	flongnumber varchar(1000) default ' ',
	flevel int default 1,
	fisleaf char(1) default '1',
	fcreatetime timestamp,
	fmodifytime timestamp
);

-- archive index config: indexed property names (comma separated) and their index table columns
create table if not exists t_cbs_archi_indexconfig (
	fid bigint not null primary key,
	fentitynumber varchar(100) default ' ',
	findicesproperties varchar(1000),
	findicesfields varchar(1000),
	fcreatetime timestamp
);

-- entities holding archived data, per logic archive route ("arc1$aa")
create table if not exists t_cbs_archi_entity (
	fid bigint not null primary key,
	fentitynumber varchar(100) default ' ',
	farchiveroute varchar(100) default ' ',
	fcreatetime timestamp
);

-- task logs
create table if not exists t_cbs_archi_log (
	fid bigint not null primary key,
	ftaskid bigint default 0,
	fentitynumber varchar(100) default ' ',
	fmessage text,
	ftype varchar(100),
	fcreatetime timestamp
);
create index if not exists idx_cbs_archi_log_entity on t_cbs_archi_log (fentitynumber, fcreatetime);

-- rows a task archived across databases
create table if not exists t_cbs_archi_crossinfo (
	fid bigint not null primary key,
	ftaskid bigint default 0,
	fentitynumber varchar(100) default ' ',
	farchiveroute varchar(100) default ' ',
	ftotalcount bigint default 0,
	fcreatetime timestamp
);

-- archivable bills (bos_cbs_archi_billset)
create table if not exists t_cbs_archi_billset (
	fid bigint not null primary key,
	fnumber varchar(100) default ' ',
	fname varchar(255),
	fentitynumber varchar(100) default ' ',
	fenable char(1) default '1',
	fstatus char(1) default 'C',
	fcreatetime timestamp,
	fmodifytime timestamp
);
create table if not exists t_cbs_archi_billset_l (
	fpkid varchar(36) not null primary key,
	fid bigint default 0,
	flocaleid varchar(20) default ' ',
	fname varchar(255)
);

-- archive schedules (plans), their rules and their runs
create table if not exists t_cbs_archi_schedule (
	fid bigint not null primary key,
	fnumber varchar(100) default ' ',
	fname varchar(255),
	fenable char(1) default '1',
	fcreatetime timestamp,
	fmodifytime timestamp
);
create table if not exists t_cbs_archi_scheduleentry (
	fentryid bigint not null primary key,
	fid bigint default 0,
	fseq int default 0,
	fconfigid bigint default 0
);
create table if not exists t_cbs_archi_schedulercd (
	fid bigint not null primary key,
	fscheduleid bigint default 0,
	fbatchnum varchar(36) default ' ',
	ftaskcount int default 0,
	fdesc varchar(500),
	fcreatetime timestamp
);

-- archive databases (bos_cbs_archi_database): fdatabase the physical archive key, farchiveroute the logic route
create table if not exists t_cbs_archi_database (
	fid bigint not null primary key,
	fmasterid bigint default 0,
	fnumber varchar(100) default ' ',
	fname varchar(255),
	fstatus char(1) default 'C',
	fenable char(1) default '1',
	fgroupid bigint default 0,
	flogicsuffix varchar(20) default ' ',
	fdatabase varchar(100) default ' ',
	farchiveroute varchar(100) default ' ',
	fdatabase_type varchar(10) default 'db',
	fcreatorid bigint default 0,
	fmodifierid bigint default 0,
	fcreatetime timestamp,
	fmodifytime timestamp
);
create table if not exists t_cbs_archi_database_l (
	fpkid varchar(36) not null primary key,
	fid bigint default 0,
	flocaleid varchar(20) default ' ',
	fname varchar(255)
);

-- groups of archive databases (bos_cbs_archi_group_rule)
create table if not exists t_cbs_archi_group_rule (
	fid bigint not null primary key,
	fmasterid bigint default 0,
	fnumber varchar(100) default ' ',
	fname varchar(255),
	fstatus char(1) default 'C',
	fenable char(1) default '1',
	flongnumber varchar(1000) default ' ',
	flevel int default 1,
	fisleaf char(1) default '1',
	fparentid bigint default 0,
	fcreatetime timestamp,
	fmodifytime timestamp
);
create table if not exists t_cbs_archi_group_rule_l (
	fpkid varchar(36) not null primary key,
	fid bigint default 0,
	flocaleid varchar(20) default ' ',
	fname varchar(255)
);
