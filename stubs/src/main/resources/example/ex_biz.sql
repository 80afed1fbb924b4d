-- Tables of the example entities ex_bill, ex_billchild and ex_material (route biz, PostgreSQL).
create table if not exists t_ex_material (
	fid bigint not null primary key,
	fnumber varchar(50) not null default ' ',
	fname varchar(255) not null default ' ',
	fmodifytime timestamp null
);
create table if not exists t_ex_material_l (
	fpkid varchar(36) not null primary key,
	fid bigint not null default 0,
	flocaleid varchar(20) not null default ' ',
	fname varchar(255) not null default ' '
);
create index if not exists idx_t_ex_material_l_fid on t_ex_material_l (fid);
create table if not exists t_ex_bill (
	fid bigint not null primary key,
	fbillno varchar(50) not null default ' ',
	fbilldate timestamp null,
	fname varchar(255) not null default ' ',
	fmaterialid bigint not null default 0,
	fmodifytime timestamp null
);
create index if not exists idx_t_ex_bill_fbilldate on t_ex_bill (fbilldate);
create table if not exists t_ex_bill_l (
	fpkid varchar(36) not null primary key,
	fid bigint not null default 0,
	flocaleid varchar(20) not null default ' ',
	fname varchar(255) not null default ' '
);
create index if not exists idx_t_ex_bill_l_fid on t_ex_bill_l (fid);
create table if not exists t_ex_billentry (
	fentryid bigint not null primary key,
	fid bigint not null default 0,
	fseq int not null default 0,
	fqty int not null default 0,
	fremark varchar(255) not null default ' '
);
create index if not exists idx_t_ex_billentry_fid on t_ex_billentry (fid);
create table if not exists t_ex_billchild (
	fid bigint not null primary key,
	fbillno varchar(50) not null default ' ',
	fsrcbillid bigint not null default 0,
	fqty int not null default 0,
	fremark varchar(255) not null default ' ',
	fmodifytime timestamp null
);
create index if not exists idx_t_ex_billchild_fsrcbillid on t_ex_billchild (fsrcbillid);
