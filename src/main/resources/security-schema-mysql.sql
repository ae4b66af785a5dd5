-- The tables of the dao.database DAOs, for MySQL and MariaDB.
CREATE TABLE IF NOT EXISTS UserAccount (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    clientId VARCHAR(255),
    clientSecret VARCHAR(255),
    createdBy VARCHAR(255),
    createdDate DATETIME(3),
    parentId BIGINT,
    passwordResetExpiresTime DATETIME(3),
    passwordResetToken VARCHAR(255),
    roles VARCHAR(2000),
    socialProvider VARCHAR(255),
    socialProviderUserId VARCHAR(255),
    state BIGINT,
    type BIGINT,
    updatedBy VARCHAR(255),
    updatedDate DATETIME(3),
    version BIGINT,
    expirePolicy BIGINT,
    expireInSeconds BIGINT,
    activateAccountToken VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS Session (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    accessToken VARCHAR(255) NOT NULL UNIQUE,
    userAccountId BIGINT,
    apiInvocationCount BIGINT,
    createdDate DATETIME(3),
    roles VARCHAR(2000),
    expiresTime DATETIME(3),
    lastAccessTime DATETIME(3),
    expirePolicy BIGINT
);
