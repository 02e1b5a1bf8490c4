-- Tables and rows of the Calendar sample (Apache Derby); run by the sample wizard
CREATE TABLE EVENT (OID INTEGER NOT NULL PRIMARY KEY, TITLE VARCHAR(255), STARTDATE TIMESTAMP);
INSERT INTO EVENT VALUES (1, 'Team meeting', TIMESTAMP('2026-01-12 10:00:00'));
