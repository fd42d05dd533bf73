-- Product reviews: evaluation dimensions, two reviewers of their own, a bought line to review, reviews of the goods.

-- evaluation dimensions: two enabled product dimensions, one disabled, one of another type
INSERT INTO t_mdr_evaluate_content (fid, fnumber, fname, fenable, fevaluatetype) VALUES (11000101, 'EV01', '物流服务', '1', '0');
INSERT INTO t_mdr_evaluate_content (fid, fnumber, fname, fenable, fevaluatetype) VALUES (11000102, 'EV02', '服务态度', '1', '0');
INSERT INTO t_mdr_evaluate_content (fid, fnumber, fname, fenable, fevaluatetype) VALUES (11000103, 'EV03', '包装完好', '0', '0');
INSERT INTO t_mdr_evaluate_content (fid, fnumber, fname, fenable, fevaluatetype) VALUES (11000104, 'EV04', '门店环境', '1', '1');

-- reviewers (portal member and platform user share the id)
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (11000001, 'M11000001', '李晓梅', '白银会员', 'avatar/11000001.png', '13911000001');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (11000001, 'M11000001', '李晓梅');
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (11000002, 'M11000002', '王建国', '黄金会员', 'avatar/11000002.png', '13911000002');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (11000002, 'M11000002', '王建国');

-- a completed order of member 11000001 with a bought line of the green tea
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fcreatetime, fmallid, fmemberid, forderstatus, fpaymentstatus, fclosestatus, fcancelstatus, fbillsettlecurrid, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount)
    VALUES (11000201, '20240301100000', 'C', TIMESTAMP '2024-03-01 10:00:00', 1200001, 11000001, '6', '3', 'A', 'A', 1000001, 25.00, 0, 25.00, 25.00, 0);
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fauxpropid, fmaterial, funitid, fqty, fprice, ftaxprice, factunitprice, famount, fisshipping)
    VALUES (11000211, 11000201, 1, 1300001, 0, 1600001, 1500001, 2, 12.50, 12.50, 12.50, 25.00, '0');

-- reviews of the green tea (two shown, one hidden) and one of the tea set
INSERT INTO t_ocolmm_item_evaluate (fid, fitem, fordernumber, funit, fassistattr, fqty, fprice, famount, fisanonymity, fbillstatus, fcreator, fcreatetime, fevaluateshoworhide, fevaluatetype, fevaluategrade, fevaluatecontent)
    VALUES (11000301, 1300001, 0, 1500001, 0, 1, 12.50, 12.50, '0', 'B', 11000002, TIMESTAMP '2024-03-05 09:30:00', 1, 0, 5, '茶香清新，回甘明显。');
INSERT INTO t_ocolmm_item_evaluate (fid, fitem, fordernumber, funit, fassistattr, fqty, fprice, famount, fisanonymity, fbillstatus, fcreator, fcreatetime, fevaluateshoworhide, fevaluatetype, fevaluategrade, fevaluatecontent)
    VALUES (11000302, 1300001, 11000201, 1500001, 0, 1, 12.50, 12.50, '0', 'B', 11000001, TIMESTAMP '2024-03-06 20:15:00', 0, 0, 1, '广告内容，已隐藏。');
INSERT INTO t_ocolmm_item_evaluate (fid, fitem, fordernumber, funit, fassistattr, fqty, fprice, famount, fisanonymity, fbillstatus, fcreator, fcreatetime, fevaluateshoworhide, fevaluatetype, fevaluategrade, fevaluatecontent)
    VALUES (11000303, 1300001, 11000201, 1500001, 0, 1, 12.50, 12.50, '0', 'B', 11000001, TIMESTAMP '2024-03-08 18:00:00', 1, 0, 4, '包装不错，发货很快。');
INSERT INTO t_ocolmm_item_evaluate (fid, fitem, fordernumber, funit, fassistattr, fqty, fprice, famount, fisanonymity, fbillstatus, fcreator, fcreatetime, fevaluateshoworhide, fevaluatetype, fevaluategrade, fevaluatecontent)
    VALUES (11000304, 1300002, 0, 1500002, 0, 1, 99.00, 99.00, '0', 'B', 11000002, TIMESTAMP '2024-03-09 11:00:00', 1, 0, 3, '杯子略小。');
