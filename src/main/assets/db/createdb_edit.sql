-- Local database of the app, run by DatabaseManager when the database is created or upgraded.
-- One complete statement per line; comment lines start with -- in the first column.
DROP TABLE IF EXISTS dlf_app_settings;
CREATE TABLE dlf_app_settings (user_id TEXT, password TEXT, app_root TEXT, sms_gateway TEXT, force_sms TEXT, app_version TEXT, db_version TEXT, is_initialized TEXT, is_pilot TEXT, country_name TEXT, role TEXT, id_pilot TEXT, full_name TEXT);
-- Settings of a user who has not signed in yet; signing in replaces them.
INSERT INTO dlf_app_settings (user_id, password, app_root, sms_gateway, force_sms, app_version, db_version, is_initialized, is_pilot, country_name, role, id_pilot, full_name) VALUES ('', '', 'http://localhost/', '', '0', '202401010000', '202401010000', '0', '0', '', '', '1', '');
DROP TABLE IF EXISTS dlf_entity;
CREATE TABLE dlf_entity (id TEXT, entity TEXT, description_en TEXT, description_fr TEXT, description_es TEXT, idx_order INTEGER);
DROP TABLE IF EXISTS dlf_entity_relation;
CREATE TABLE dlf_entity_relation (rel_type TEXT, parent_id TEXT, child_id TEXT);
DROP TABLE IF EXISTS ei_species;
CREATE TABLE ei_species (id TEXT, description_en TEXT, description_fr TEXT, description_es TEXT, family TEXT, captive INTEGER, domestic INTEGER, wild INTEGER);
DROP TABLE IF EXISTS ei_laboratory;
CREATE TABLE ei_laboratory (id TEXT, description TEXT, country TEXT);
DROP TABLE IF EXISTS ei_species_prod_sys;
CREATE TABLE ei_species_prod_sys (species_id TEXT, animal_type TEXT, prod_sys TEXT);
DROP TABLE IF EXISTS ei_outbreak;
CREATE TABLE ei_outbreak (id TEXT,lastSavedOn INTEGER,sentOn INTEGER,locality TEXT,disease TEXT,status TEXT,json TEXT,dbVersion TEXT, appVersion TEXT, isNotification BOOLEAN, originator TEXT, empresi_id INTEGER, PRIMARY KEY (id));
DROP TABLE IF EXISTS ei_attachment;
CREATE TABLE ei_attachment (outbreak_id TEXT, file_name TEXT, file_content BLOB);
