-- Server schema of the company database (PostgreSQL) that the app reads and writes over JDBC.
-- Identifiers are unquoted (lower case); hour columns are text, set from substr(current_time::text,1,8).

create table mxcfgcfi (
    cficmpcfg varchar(20) primary key,
    cfivalcfg varchar(60) not null default ''
);

create table mxvarcfi (
    sr_recno  serial primary key,
    cfirefvar varchar(20) not null,
    cfinomvar varchar(20) not null,
    cfivalvar varchar(10) not null,
    cfitipvar char(1) not null default 'C',
    cfitamvar integer not null default 10
);

create table mxcodcfi (
    cficmpcod varchar(20) primary key,
    cfiseqcod integer not null default 0
);

create table mxlojcfi (
    cficodloj integer primary key,
    cfinomloj varchar(40) not null default ''
);

create table mxrepcfi (
    cficodrep integer primary key,
    cfinomrep varchar(40) not null default '',
    cfiuasrep char(1) not null default 'N'
);

create table mxusucfi (
    cficodusu integer primary key,
    cfinususu varchar(30) not null,
    cfisnhusu varchar(20) not null,
    cficususu integer not null,
    cfinivusu char(1) not null default 'U'
);

create table mxregcfi (
    cficodreg integer primary key,
    cfidesreg varchar(40) not null default ''
);

create table mxclicfi (
    cficodcli integer primary key,
    cfiregcli integer
);

create table mxembcfi (
    cficodemb varchar(6) primary key,
    cfindqemb integer not null default 0
);

create table mxliscfi (
    cficodlis varchar(20) primary key,
    cfideslis varchar(60) not null default '',
    cfiemblis varchar(6) not null default '',
    cfibarlis varchar(20) not null default '',
    cfibaflis varchar(20) not null default '',
    cfibpclis varchar(20) not null default '',
    cfimaqlis char(1) not null default 'N',
    cfiestlis numeric not null default 0,
    cfipctlis numeric not null default 0,
    cfiqpclis numeric not null default 0
);

create table mxestcfi (
    cfiproest varchar(20) not null,
    cfitesest integer not null default 0,
    cfilocest varchar(20) not null default ''
);

create table mxcovcfi (
    cficodcov varchar(10) not null,
    cfidoccov integer not null,
    cfiprocov varchar(20) not null
);

create table mximacfi (
    cficodima varchar(20) not null,
    cfiseqima integer not null default 1,
    cfidirima varchar(100) not null default '',
    cfibinima bytea
);

create table mxbsecfi (
    sr_recno  serial,
    cficodbse integer primary key,
    cfinljbse integer,
    cfisupbse integer,
    cfisepbse integer not null,
    cficonbse integer not null default 0,
    cfistabse char(1) not null default 'D',
    cfistcbse char(1) not null default 'D',
    cfiordbse integer not null default 0,
    cfidatbse date not null default current_date,
    cfihorbse varchar(8) not null default '',
    cfiqtpbse numeric not null default 0,
    cfiqtdbse numeric not null default 0,
    cfiqtcbse numeric not null default 0,
    cfivolbse integer not null default 0,
    cfidinbse date,
    cfihinbse varchar(8) not null default '',
    cfidfibse date,
    cfihfibse varchar(8) not null default '',
    cfidicbse date,
    cfihicbse varchar(8) not null default '',
    cfidfcbse date,
    cfihfcbse varchar(8) not null default ''
);

create table mxpetcfi (
    cficodpet integer primary key,
    cfibsepet integer not null default 0,
    cfipedpet integer not null,
    cficlipet integer,
    cfifanpet varchar(60) not null default '',
    cfireppet integer,
    cfistapet varchar(5) not null,
    cfist2pet varchar(5) not null default '',
    cfiprspet varchar(20) not null default '',
    cfirprpet varchar(30) not null default '',
    cfidvgpet char(1) not null default 'N',
    cfiob1pet varchar(80) not null default '',
    cfiob2pet varchar(80) not null default '',
    cfiob3pet varchar(80) not null default '',
    cfiob4pet varchar(80) not null default '',
    cfiob5pet varchar(80) not null default '',
    cfiqtdpet integer not null default 0,
    cfiqtspet integer not null default 0
);

create table mxipecfi (
    sr_recno  serial primary key,
    cfipetipe integer not null,
    cfiproipe varchar(20) not null,
    cfidesipe varchar(60) not null default '',
    cfiembipe varchar(6) not null default '',
    cficoripe varchar(10) not null default '',
    cfitesipe integer not null default 0,
    cfiqtpipe numeric not null,
    cfiqtdipe numeric not null default 0,
    cfiqtcipe numeric not null default 0,
    cfistaipe varchar(5) not null default '',
    cfidseipe date,
    cfihseipe varchar(8) not null default '',
    cfidtcipe date,
    cfihrcipe varchar(8) not null default ''
);

-- history; each pet's rows are numbered max(cficodmpe) + 1
create table mxmpecfi (
    sr_recno  serial primary key,
    cficodmpe integer not null,
    cficplmpe varchar(60) not null,
    cfipetmpe integer not null,
    cfinljmpe integer,
    cfistampe varchar(5),
    cfidatmpe date,
    cfihormpe varchar(8) not null default ''
);
