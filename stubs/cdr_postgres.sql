-- Stand-in for the Oracle CDR database: the packages app_cdr and cdr, here as PostgreSQL
-- schemas, each with one table and the function that InsertCDR calls. Each call stores one row.
-- Load it into a database "cdr": psql -h 127.0.0.1 -U postgres -d cdr -f stubs/cdr_postgres.sql

DO $$
BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'app_reporting') THEN
		CREATE ROLE app_reporting LOGIN;
	END IF;
END
$$;

CREATE SCHEMA IF NOT EXISTS app_cdr;
CREATE SCHEMA IF NOT EXISTS cdr;

-- one row a call, as InsertCDR.processNewGenRequest binds it (platform gvp)
CREATE TABLE IF NOT EXISTS app_cdr.call_detail (
	session_id varchar, tenant varchar, app varchar, system_ip varchar,
	start_call_time timestamp, end_call_time timestamp, clid bigint, dnis bigint,
	transfer_nb varchar, testing integer, engaged integer, completed integer, transferred integer,
	term_code integer, vxml_call_length bigint, session_call_length bigint, feature varchar,
	asdf varchar, param0 varchar, param1 varchar, param2 varchar, param3 varchar,
	call_history varchar, tz_offset varchar, service_id varchar, trunk_group integer,
	component integer, port integer, param4 varchar, param5 varchar, param6 varchar,
	param7 varchar, param8 varchar, language varchar
);

CREATE OR REPLACE FUNCTION app_cdr.main(
	p_session_id varchar, p_tenant varchar, p_app varchar, p_system_ip varchar,
	p_start_call_time timestamp, p_end_call_time timestamp, p_clid bigint, p_dnis bigint,
	p_transfer_nb varchar, p_testing integer, p_engaged integer, p_completed integer,
	p_transferred integer, p_term_code integer, p_vxml_call_length bigint,
	p_session_call_length bigint, p_feature varchar, p_asdf varchar, p_param0 varchar,
	p_param1 varchar, p_param2 varchar, p_param3 varchar, p_call_history varchar,
	p_tz_offset varchar, p_service_id varchar, p_trunk_group integer, p_component integer,
	p_port integer, p_param4 varchar, p_param5 varchar, p_param6 varchar, p_param7 varchar,
	p_param8 varchar, p_language varchar, OUT p_result integer)
AS $$
BEGIN
	INSERT INTO app_cdr.call_detail VALUES (p_session_id, p_tenant, p_app, p_system_ip,
		p_start_call_time, p_end_call_time, p_clid, p_dnis, p_transfer_nb, p_testing, p_engaged,
		p_completed, p_transferred, p_term_code, p_vxml_call_length, p_session_call_length,
		p_feature, p_asdf, p_param0, p_param1, p_param2, p_param3, p_call_history, p_tz_offset,
		p_service_id, p_trunk_group, p_component, p_port, p_param4, p_param5, p_param6,
		p_param7, p_param8, p_language);
	p_result := 0;
END
$$ LANGUAGE plpgsql;

-- one row a call, as InsertCDR.processLegacyRequest binds it (other platforms)
CREATE TABLE IF NOT EXISTS cdr.call_record (
	dnis bigint, gateway_ip varchar, component integer, port integer,
	start_time timestamp, end_time timestamp, term_code integer, appserver_ip varchar,
	clid bigint, language varchar, asdf varchar, param0 varchar, param1 varchar,
	param2 varchar, param3 varchar, param4 varchar, param5 varchar, param6 varchar,
	param7 varchar, param8 varchar, transfer_number varchar
);

CREATE OR REPLACE FUNCTION cdr.insert_call_record(
	p_dnis bigint, p_gateway_ip varchar, p_component integer, p_port integer,
	p_start_time timestamp, p_end_time timestamp, p_term_code integer, p_appserver_ip varchar,
	p_clid bigint, p_language varchar, p_asdf varchar, p_param0 varchar, p_param1 varchar,
	p_param2 varchar, p_param3 varchar, p_param4 varchar, p_param5 varchar, p_param6 varchar,
	p_param7 varchar, p_param8 varchar, p_transfer_number varchar)
RETURNS void AS $$
	INSERT INTO cdr.call_record VALUES (p_dnis, p_gateway_ip, p_component, p_port,
		p_start_time, p_end_time, p_term_code, p_appserver_ip, p_clid, p_language, p_asdf,
		p_param0, p_param1, p_param2, p_param3, p_param4, p_param5, p_param6, p_param7,
		p_param8, p_transfer_number);
$$ LANGUAGE sql;

GRANT USAGE ON SCHEMA app_cdr, cdr TO app_reporting;
GRANT SELECT, INSERT ON app_cdr.call_detail, cdr.call_record TO app_reporting;
