-- Sample data for the stand-in company server (stubs/server.sh loads it; running it again resets it).
truncate mxcfgcfi, mxvarcfi, mxcodcfi, mxlojcfi, mxrepcfi, mxusucfi, mxregcfi, mxclicfi, mxembcfi,
    mxliscfi, mxestcfi, mxcovcfi, mximacfi, mxbsecfi, mxpetcfi, mxipecfi, mxmpecfi restart identity;

insert into mxcfgcfi values ('CFIUCACFG', 'S'), ('CFINLJCFG', '1'), ('CFIECSCFG', 'S'), ('CFIMDSCFG', 'N'),
    ('CFISQMCFG', 'N');
-- accounts the app reads from here: the file share (stubs/server.sh) and the mailbox (MailTest)
insert into mxcfgcfi values ('CFIUSMCFG', 'postgres'), ('CFISNMCFG', 'SMB_PASSWORD'),
    ('CFIUEMCFG', 'usuario@mail.example'), ('CFISEMCFG', 'PASSWORD_PLACEHOLDER');
insert into mxcodcfi values ('CFICODBSE', 107), ('CFICODPET', 5014);
insert into mxlojcfi values (1, 'LOJA CENTRO');

-- users: ADMIN/1234 (admin), JOAO/4321 and MARIA/7777 (pickers), PEDRO/5555 (representative not authorised)
insert into mxrepcfi values (10, 'ADMIN', 'S'), (20, 'JOAO SILVA', 'S'), (30, 'PEDRO SOUZA', 'N'), (40, 'MARIA SANTOS', 'S');
insert into mxusucfi values (1, 'ADMIN', '1234', 10, 'A'), (2, 'JOAO', '4321', 20, 'U'), (3, 'PEDRO', '5555', 30, 'U'),
    (4, 'MARIA', '7777', 40, 'U');

insert into mxregcfi values (1, 'ZONA NORTE'), (2, 'ZONA SUL');
insert into mxclicfi values (1001, 1), (1002, 2);

-- products: unit, pack (cfibaflis, cfipctlis units) and box (cfibpclis, cfiqpclis units) barcodes
insert into mxembcfi values ('UN', 0), ('GL', 0), ('MT', 2);
insert into mxliscfi values
    ('01.01.001', 'PARAFUSO SEXTAVADO', 'UN', '7890000000017', '17890000000014', '27890000000011', 'N', 150, 6, 12),
    ('01.01.002', 'ARRUELA LISA', 'UN', '7890000000024', '', '', 'N', 80, 0, 0),
    ('01.01.003', 'ARRUELA AZUL', 'UN', '7890000000055', '', '', 'N', 40, 0, 0),
    ('02.01.001', 'TINTA ACRILICA 18L', 'GL', '7890000000031', '', '', 'N', 12, 0, 0),
    ('03.01.001', 'CABO FLEXIVEL 2,5MM', 'MT', '7890000000048', '', '', 'N', 500, 0, 0);
insert into mxestcfi values ('01.01.001', 0, 'A-01-01'), ('01.01.002', 0, 'A-01-02'), ('01.01.003', 0, 'A-01-03'),
    ('02.01.001', 0, 'B-02-01'), ('03.01.001', 0, 'C-03-01');
insert into mxcovcfi values ('AZUL', 9007, '01.01.003');
insert into mximacfi values ('01.01.001', 1, 'imagens|01.01.001.png',
    decode('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mM4USFHEmIY1TCqYfhqAAC8eF4Q2JsXhAAAAABJRU5ErkJggg==', 'base64'));

-- orders: 100, 102, 103 ready to pick (D); 101, 107 picked (C); 105 waiting notice (L); 106 with typed deliveries
insert into mxbsecfi (cficodbse, cfinljbse, cfisupbse, cfisepbse, cfistabse, cfiordbse, cfihorbse, cfiqtpbse, cfiqtdbse) values
    (100, 1, 10, 20, 'D', 1, '08:30:00', 21, 0),
    (101, 1, 10, 20, 'C', 2, '08:45:00', 11, 11),
    (102, 1, 10, 20, 'D', 3, '09:00:00', 7, 0),
    (103, 1, 10, 20, 'D', 4, '09:15:00', 2, 0),
    (105, 1, 10, 20, 'L', 5, '09:30:00', 3, 0),
    (106, 1, 10, 20, 'C', 6, '09:45:00', 17, 3),
    (107, 1, 10, 20, 'C', 7, '10:00:00', 3, 3);

insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cficlipet, cfifanpet, cfistapet, cfist2pet, cfirprpet, cfiob1pet,
    cfiob2pet, cfiqtdpet) values
    (5001, 100, 9001, 1001, 'CONSTRUTORA ALFA', 'Lote', 'Lote', '', '', '', 2),
    (5002, 100, 9002, 1002, 'MERCADO BETA', 'Lote', 'Lote', '', '', '', 1),
    (5003, 101, 9003, 1001, 'CONSTRUTORA ALFA', 'Lote', 'Lote', 'DOCA 1', '', '', 3),
    (5004, 101, 9004, 1002, 'MERCADO BETA', 'Lote', 'Lote', 'DOCA 1', '', '', 1),
    (5005, 102, 9005, 1001, 'CONSTRUTORA ALFA', 'Lote', 'Lote', '', '', '', 1),
    (5006, 102, 9006, 1002, 'MERCADO BETA', 'Cance', 'Lote', '', '', '', 1),
    (5007, 103, 9007, 1001, 'CONSTRUTORA ALFA', 'Lote', 'Lote', '', 'Entregar pela manhã', 'Conferir a cor das arruelas', 1),
    (5008, 105, 9008, 1002, 'MERCADO BETA', 'Lote', 'Lote', '', '', '', 1),
    (5009, 106, 9009, 1001, 'CONSTRUTORA ALFA', 'Digit', 'Digit', '', '', '', 2),
    (5010, 106, 9010, 1002, 'MERCADO BETA', 'Digit', 'Digit', '', '', '', 1),
    (5011, 106, 9011, 1001, 'CONSTRUTORA ALFA', 'Digit', 'Digit', '', '', '', 1),
    (5012, 106, 9012, 1002, 'MERCADO BETA', 'Digit', 'Digit', '', '', '', 1),
    (5013, 107, 9013, 1001, 'CONSTRUTORA ALFA', 'Lote', 'Lote', 'DOCA 2', '', '', 1),
    (5014, 107, 9014, 1002, 'MERCADO BETA', 'Cance', 'Lote', 'DOCA 2', '', '', 1);

insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cficoripe, cfiqtpipe, cfiqtdipe, cfistaipe) values
    (5001, '01.01.001', 'PARAFUSO SEXTAVADO', 'UN', '', 10, 0, ''),
    (5001, '01.01.002', 'ARRUELA LISA', 'UN', '', 5, 0, ''),
    (5002, '01.01.001', 'PARAFUSO SEXTAVADO', 'UN', '', 4, 0, ''),
    (5002, '02.01.001', 'TINTA ACRILICA 18L', 'GL', '', 2, 0, ''),
    (5003, '01.01.002', 'ARRUELA LISA', 'UN', '', 3, 3, 'Digit'),
    (5003, '02.01.001', 'TINTA ACRILICA 18L', 'GL', '', 2, 2, 'Digit'),
    (5004, '01.01.001', 'PARAFUSO SEXTAVADO', 'UN', '', 6, 6, 'Digit'),
    (5005, '01.01.002', 'ARRUELA LISA', 'UN', '', 4, 0, ''),
    (5006, '01.01.002', 'ARRUELA LISA', 'UN', '', 3, 0, ''),
    (5007, '01.01.002', 'ARRUELA LISA', 'UN', 'AZUL', 2, 0, ''),
    (5008, '03.01.001', 'CABO FLEXIVEL 2,5MM', 'MT', '', 3, 0, ''),
    (5009, '01.01.001', 'PARAFUSO SEXTAVADO', 'UN', '', 5, 2, 'Digit'),
    (5009, '01.01.002', 'ARRUELA LISA', 'UN', '', 3, 0, ''),
    (5010, '02.01.001', 'TINTA ACRILICA 18L', 'GL', '', 4, 1, 'Digit'),
    (5011, '03.01.001', 'CABO FLEXIVEL 2,5MM', 'MT', '', 3, 0, ''),
    (5012, '01.01.002', 'ARRUELA LISA', 'UN', '', 2, 0, ''),
    (5013, '01.01.002', 'ARRUELA LISA', 'UN', '', 2, 2, 'Digit'),
    (5014, '02.01.001', 'TINTA ACRILICA 18L', 'GL', '', 1, 1, 'Digit');
