-- Stand-in for the feature server's own MySQL tables, with the columns MaintainFeatureType
-- reads and writes. A feature type's rows live in a main table named by its alias row's id,
-- with sub tables `<id>$...`; those are made by whoever stores features (here, the tests).
DROP TABLE IF EXISTS __element__, __schema__, __type__, __universal_name_alias__;
CREATE TABLE __element__ (
  element_name BLOB NOT NULL,
  element_namespace BLOB NOT NULL,
  type_name BLOB NOT NULL,
  type_namespace BLOB NOT NULL,
  deleted INT NOT NULL DEFAULT 0
);
CREATE TABLE __schema__ (
  schema_id BLOB NOT NULL,
  schema_definition LONGBLOB NOT NULL,
  deleted INT NOT NULL DEFAULT 0
);
CREATE TABLE __type__ (
  type_name BLOB NOT NULL,
  type_namespace BLOB NOT NULL,
  schema_uri BLOB NOT NULL,
  deleted INT NOT NULL DEFAULT 0
);
CREATE TABLE __universal_name_alias__ (
  id_number INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id BLOB NOT NULL,
  alias BLOB NOT NULL,
  local_name BLOB NOT NULL,
  namespace BLOB NOT NULL,
  deleted INT NOT NULL DEFAULT 0
);
