-- Tables and rows of the Library sample (Apache Derby); run by the cheat sheet step of the Library tutorial
CREATE TABLE BOOK (OID INTEGER NOT NULL PRIMARY KEY, TITLE VARCHAR(255), PRICE DECIMAL(10,2));
INSERT INTO BOOK VALUES (1, 'The Art of Modelling', 25.00);
INSERT INTO BOOK VALUES (2, 'Web Applications by Example', 32.50);
CREATE TABLE AUTHOR (OID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(255));
INSERT INTO AUTHOR VALUES (1, 'Ann Writer');
