-- Paying orders: merchant pay configs, the channels' pay modes, a member of its own with unpaid orders.

-- merchant parameters of the pay configs
INSERT INTO t_ocolmm_payconfig (fid, fnumber, fname, fappid, fmchid, fapikey)
    VALUES (7000001, 'PC001', '微信商城收款', 'wx10000000000s001', '1900000001', 'key-s001-0123456789abcdef');
INSERT INTO t_ocolmm_payconfig (fid, fnumber, fname, fappid, fmchid, fapikey)
    VALUES (7000002, 'PC002', '支付宝收款', '2021000000000001', '2088000000000001', 'key-ali-0123456789abcdef');
INSERT INTO t_ocolmm_payconfig (fid, fnumber, fname, fappid, fmchid, fapikey)
    VALUES (7000003, 'PC003', '社区店收款', 'wx10000000000s002', '1900000002', 'key-s002-0123456789abcdef');

-- pay modes: two for channel 1100001 (WeChat first), one for channel 1100002
INSERT INTO t_ocolmm_paytype (fid, fchannelid, fnumber, fname, fpayconfigid, fpaywaytype, fsort) VALUES (7000011, 1100001, 'PT001', '微信支付', 7000001, 'WeChatPayType', 1);
INSERT INTO t_ocolmm_paytype (fid, fchannelid, fnumber, fname, fpayconfigid, fpaywaytype, fsort) VALUES (7000012, 1100001, 'PT002', '支付宝', 7000002, 'AliPayType', 2);
INSERT INTO t_ocolmm_paytype (fid, fchannelid, fnumber, fname, fpayconfigid, fpaywaytype, fsort) VALUES (7000013, 1100002, 'PT003', '微信支付', 7000003, 'WeChatPayType', 1);

-- member 7000101, who pays
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (7000101, 'M7000101', '王五', '普通会员', 'avatar/7000101.png', '13900007001');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (7000101, 'M7000101', '王五');

-- unpaid orders: 7000201 and 7000203 in store S001, 7000202 in store S002; 7000203 is part paid with points
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fmallid, fmemberid, forderstatus, fpaymentstatus, fpaytype, fcreatetime, freceivecontact, freceivemobile, ffulladdress, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (7000201, '20240601070001', 'B', 1200001, 7000101, '1', '1', 7000011, TIMESTAMP '2024-06-01 10:00:00', '王五', '13900007001', '浙江省杭州市西湖区文三路7号', 99.00, 12.50, 111.50, 0, 111.50, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fmallid, fmemberid, forderstatus, fpaymentstatus, fpaytype, fcreatetime, freceivecontact, freceivemobile, ffulladdress, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (7000202, '20240601070002', 'B', 1200002, 7000101, '1', '1', 7000013, TIMESTAMP '2024-06-01 11:00:00', '王五', '13900007001', '浙江省杭州市西湖区文三路7号', 11.80, 0, 11.80, 0, 11.80, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fmallid, fmemberid, forderstatus, fpaymentstatus, fpaytype, fcreatetime, freceivecontact, freceivemobile, ffulladdress, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (7000203, '20240601070003', 'B', 1200001, 7000101, '2', '2', 7000011, TIMESTAMP '2024-06-01 12:00:00', '王五', '13900007001', '浙江省杭州市西湖区文三路7号', 99.00, 0, 99.00, 20.00, 79.00, 1000001);
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, famount, fisshipping) VALUES (7000301, 7000201, 1, 1300002, 1, 99.00, 99.00, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, famount, fisshipping) VALUES (7000302, 7000201, 2, 1300003, 1, 12.50, 12.50, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, famount, fisshipping) VALUES (7000303, 7000202, 1, 1300001, 1, 11.80, 11.80, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, famount, fisshipping) VALUES (7000304, 7000203, 1, 1300002, 1, 99.00, 99.00, '0');
INSERT INTO t_ocolmm_receivepay (fentryid, fid, fseq, fpaymentmethod, fsettlecurrid, frecamount, fcollectiontime) VALUES (7000311, 7000203, 1, '8', 1000001, 20.00, TIMESTAMP '2024-06-01 12:00:00');
