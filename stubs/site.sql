-- The site that stubs/start.sh puts into the CA's database: VNN's stand-in and two RA stand-ins.
CREATE TABLE IF NOT EXISTS collectoragent (id INTEGER AUTO_INCREMENT PRIMARY KEY, vnnIp VARCHAR(255),
    customAgentParams VARCHAR, companyName VARCHAR(255), siteName VARCHAR(255));
CREATE TABLE IF NOT EXISTS systeminfo (id INTEGER AUTO_INCREMENT PRIMARY KEY, ipAddress VARCHAR(255),
    description VARCHAR(255), systemName VARCHAR(255), macAddress VARCHAR(255), v2SerialNumber VARCHAR(255));
MERGE INTO collectoragent KEY (id) VALUES (1, 'http://127.0.0.1:8090',
    '{"oids":["1.3.6.1.2.1.1.3.0"],"credentials":{"user":"admin","password":"admin"},"maxMemoryValueCa":"512","logLines":"20"}',
    'Example Company', 'Example Site');
MERGE INTO systeminfo (id, ipAddress, description, systemName) KEY (id)
    VALUES (1, '127.0.0.2', 'Lobby recorder', 'RA-LOBBY'), (2, '127.0.0.3', 'Garage recorder', 'RA-GARAGE');
