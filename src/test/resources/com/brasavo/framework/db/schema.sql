-- version 1 server
CREATE TABLE t_gate (id BIGINT PRIMARY KEY,
  name VARCHAR(32));
INSERT INTO t_gate (id, name) VALUES (1, 'east');
-- version 2 client
INSERT INTO t_gate (id, name) VALUES (2, 'client only');
-- version 3 server
ALTER TABLE t_gate ADD COLUMN open_time TIMESTAMP;
UPDATE t_gate SET open_time = TIMESTAMP '2026-12-12 08:00:00';
-- version 4
INSERT INTO t_gate (id, name) VALUES (4, 'untagged');
-- version 5 server
UPDATE t_gate SET name = 'east'
  WHERE id = 1
