CREATE TABLE IF NOT EXISTS id_sequence (
    prefix  VARCHAR(32) NOT NULL PRIMARY KEY,
    counter BIGINT      NOT NULL
);
