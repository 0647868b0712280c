-- Tables the module's own SQL reads and writes (TaskPriorityHelper, KnowledgeServiceHandler), with only the columns it names.
CREATE TABLE IF NOT EXISTS t_tk_task (
    fid BIGINT,
    fbillid VARCHAR(100),
    ftasktypeid BIGINT,
    fbillnumber VARCHAR(100),
    fbilltypeid BIGINT,
    fsubject VARCHAR(255),
    ftasklevelid BIGINT,
    fqualitysamplelibraryid BIGINT DEFAULT 0,
    fstate VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_tk_tasklevel (
    fid BIGINT,
    fpriority INT
);
CREATE TABLE IF NOT EXISTS t_tk_taskmainbill (
    fid BIGINT,
    fbindbill VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS t_tk_taskrulebill (
    fid BIGINT,
    ftasktype BIGINT,
    fchildpkid BIGINT
);
CREATE TABLE IF NOT EXISTS t_tk_levelentry (
    fid BIGINT,
    fpriorityid BIGINT,
    ftimeliness DECIMAL(19, 2)
);
CREATE TABLE IF NOT EXISTS t_tk_scs_detail (
    fid BIGINT
);
