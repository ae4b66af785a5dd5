-- The tables of the dao.sqlserver DAOs, for SQL Server.
CREATE TABLE UserAccount (
    id BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    clientId NVARCHAR(255),
    clientSecret NVARCHAR(255),
    createdBy NVARCHAR(255),
    createdDate DATETIME2,
    parentId BIGINT,
    passwordResetExpiresTime DATETIME2,
    passwordResetToken NVARCHAR(255),
    roles NVARCHAR(2000),
    socialProvider NVARCHAR(255),
    socialProviderUserId NVARCHAR(255),
    state BIGINT,
    type BIGINT,
    updatedBy NVARCHAR(255),
    updatedDate DATETIME2,
    version BIGINT,
    expirePolicy BIGINT,
    expireInSeconds BIGINT,
    activateAccountToken NVARCHAR(255)
);

CREATE TABLE Session (
    id BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    accessToken NVARCHAR(255) NOT NULL UNIQUE,
    userAccountId BIGINT,
    apiInvocationCount BIGINT,
    createdDate DATETIME2,
    roles NVARCHAR(2000),
    expiresTime DATETIME2,
    lastAccessTime DATETIME2,
    expirePolicy BIGINT
);
