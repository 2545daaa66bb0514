CREATE TABLE IF NOT EXISTS article (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    title       VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    create_by   VARCHAR(64),
    update_by   VARCHAR(64),
    is_deleted  INT NOT NULL DEFAULT 0,
    version     INT NOT NULL DEFAULT 0
);
