-- The tables that the upgrade services read and write, with the columns their SQL names.
create table if not exists t_tctrc_risk_definition (fid bigint primary key, fnumber varchar, fcreatorid bigint,
    fcreatetime timestamp, fmodifytime timestamp, fmodifierid bigint, fcaltype varchar, fresultshow varchar,
    fisvariable varchar, fdescribe varchar, fpreset varchar, fjson varchar, frisktype varchar, felement bigint);
create table if not exists t_tctrc_risk_definition_l (fid bigint, flocaleid varchar, fname varchar);
create table if not exists t_tctrc_taxtypemul (fid bigint, fbasedataid bigint);
create table if not exists t_tdm_element_info (fid bigint primary key, fnumber varchar, fstatus varchar,
    fcreatorid bigint, fmodifierid bigint, fenable varchar, fcreatetime timestamp, fmodifytime timestamp,
    fmasterid bigint, ftype bigint, fbottom varchar, fpreset varchar, fjson_tag varchar, fdescribe varchar,
    ftimedeviationtype varchar, ftypevalue int, fisvariable varchar, fformula varchar, ftaxtype bigint,
    frisktimedeviationtype varchar, fautorefresh varchar);
create table if not exists t_tdm_element_info_l (fpkid varchar primary key, fid bigint, flocaleid varchar, fname varchar);
create table if not exists t_tctrc_handle_entity (fid bigint primary key, fresult varchar, fhandleoption varchar);
create table if not exists t_tctrc_handle_suggestion (fid bigint, fsuggestion varchar);
