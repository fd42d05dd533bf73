-- After-sales sample data: two members of their own, their received orders, after-sales bills, logistics companies.

-- member 10000001 (with a default address) and member 10000002 (without one)
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (10000001, 'M10000001', '李四', '白银会员', 'avatar/10000001.png', '13900000001');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (10000001, 'M10000001', '李四');
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (10000002, 'M10000002', '王五', '白银会员', 'avatar/10000002.png', '13900000002');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (10000002, 'M10000002', '王五');
INSERT INTO t_ocdbd_memberaddress (fid, fmemberid, fcontact, fphone, fcountryid, fprovinceid, fcityid, fdistrictid, fdetailedaddress, faddresstypeid, fisdefault)
    VALUES (10000101, 10000001, '李四', '13900000001', 1, 330000, 330100, 330110, '文一西路200号', 1, '1');

-- orders: 10000201 received (6), 10000202 completed (7), 10000203 to ship (3), 10000204 another member's (6)
INSERT INTO t_ocolmm_orders (fid, fnumber, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, forg, fsaleorgid, fmemberid, forderstatus, fpaymentstatus, freceivecontact, freceivemobile, fitemtotalamount, fshipamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (10000201, '10000201', '10000201', 'C', 'A', 'A', TIMESTAMP '2024-03-01 09:00:00', 1000101, 1000101, 10000001, '6', '3', '李四', '13900000001', 260.50, 8.00, 268.50, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fnumber, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, forg, fsaleorgid, fmemberid, forderstatus, fpaymentstatus, freceivecontact, freceivemobile, fitemtotalamount, fshipamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (10000202, '10000202', '10000202', 'C', 'A', 'A', TIMESTAMP '2024-03-10 09:00:00', 1000101, 1000101, 10000001, '7', '3', '李四', '13900000001', 210.50, 8.00, 218.50, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fnumber, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, forg, fsaleorgid, fmemberid, forderstatus, fpaymentstatus, freceivecontact, freceivemobile, fitemtotalamount, fshipamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (10000203, '10000203', '10000203', 'C', 'A', 'A', TIMESTAMP '2024-03-15 09:00:00', 1000101, 1000101, 10000001, '3', '3', '李四', '13900000001', 12.50, 0, 12.50, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fnumber, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, forg, fsaleorgid, fmemberid, forderstatus, fpaymentstatus, freceivecontact, freceivemobile, fitemtotalamount, fshipamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (10000204, '10000204', '10000204', 'C', 'A', 'A', TIMESTAMP '2024-03-05 09:00:00', 1000101, 1000101, 10000002, '6', '3', '王五', '13900000002', 111.50, 0, 111.50, 0, 1000001);

-- order lines (isshipping '1' is the freight line); entrytaxamount is the line's total tax, as checkout stores it
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000211, 10000201, 1, 1300001, '250g', 1600001, 1500001, 5, 1500001, 5, 0, 12.50, 11.0619, 12.50, 11.0619, 0.13, 0, 62.50, 55.3095, 7.1905, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000212, 10000201, 2, 1300002, '一壶四杯', 1600002, 1500002, 2, 1500002, 2, 0, 99.00, 87.6106, 99.00, 87.6106, 0.13, 0, 198.00, 175.2212, 22.7788, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000213, 10000201, 3, 1300003, '', 1600003, 1500001, 1, 1500001, 1, 0, 8.00, 7.0796, 8.00, 7.0796, 0.13, 0, 8.00, 7.0796, 0.9204, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000221, 10000202, 1, 1300002, '一壶四杯', 1600002, 1500002, 2, 1500002, 2, 0, 99.00, 87.6106, 99.00, 87.6106, 0.13, 0, 198.00, 175.2212, 22.7788, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000222, 10000202, 2, 1300001, '250g', 1600001, 1500001, 1, 1500001, 1, 0, 12.50, 11.0619, 12.50, 11.0619, 0.13, 0, 12.50, 11.0619, 1.4381, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000223, 10000202, 3, 1300003, '', 1600003, 1500001, 1, 1500001, 1, 0, 8.00, 7.0796, 8.00, 7.0796, 0.13, 0, 8.00, 7.0796, 0.9204, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000231, 10000203, 1, 1300001, '250g', 1600001, 1500001, 1, 1500001, 1, 0, 12.50, 11.0619, 12.50, 11.0619, 0.13, 0, 12.50, 11.0619, 1.4381, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000241, 10000204, 1, 1300002, '一壶四杯', 1600002, 1500002, 1, 1500002, 1, 0, 99.00, 87.6106, 99.00, 87.6106, 0.13, 0, 99.00, 87.6106, 11.3894, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, fassistqty, ftaxprice, factunitprice, facttaxprice, fprice, ftaxrate, fdiscount, ftaxpricetatol, famount, fentrytaxamount, fisshipping)
    VALUES (10000242, 10000204, 2, 1300001, '250g', 1600001, 1500001, 1, 1500001, 1, 0, 12.50, 11.0619, 12.50, 11.0619, 0.13, 0, 12.50, 11.0619, 1.4381, '0');

-- after-sales bills: A (applied), C (waiting for the goods, claims 2 of line 10000211's 5), G (finished),
-- a cancelled one (cancelstatus B) that claims nothing, and an applied one of the other member
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fitemreturntype, forperatetype, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime, fcustomerreceivermember, fcustomerreceiverphone, fcustomerreceiveraddress)
    VALUES (10000301, '10000301', 'A', 3, 10000202, '1', '2', 1, 10000001, 1000101, 1100001, 'A', 'A', '外包装破损', TIMESTAMP '2024-03-12 10:00:00', '李四', '13900000001', '浙江省杭州市余杭区文一西路200号');
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fitemreturntype, forperatetype, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime, fcustomerreceivermember, fcustomerreceiverphone, fcustomerreceiveraddress)
    VALUES (10000302, '10000302', 'C', 3, 10000201, '4', '2', 1, 10000001, 1000101, 1100001, 'A', 'A', '茶叶受潮', TIMESTAMP '2024-03-03 10:00:00', '李四', '13900000001', '浙江省杭州市余杭区文一西路200号');
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fitemreturntype, forperatetype, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime, fcustomerreceivermember, fcustomerreceiverphone, fcustomerreceiveraddress)
    VALUES (10000303, '10000303', 'G', 4, 10000202, '5', '2', 1, 10000001, 1000101, 1100001, 'A', 'A', '', TIMESTAMP '2024-03-11 10:00:00', '李四', '13900000001', '浙江省杭州市余杭区文一西路200号');
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fitemreturntype, forperatetype, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime, fcustomerreceivermember, fcustomerreceiverphone, fcustomerreceiveraddress)
    VALUES (10000304, '10000304', 'B', 3, 10000201, '6', '2', 1, 10000001, 1000101, 1100001, 'A', 'B', '', TIMESTAMP '2024-03-02 10:00:00', '李四', '13900000001', '浙江省杭州市余杭区文一西路200号');
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fitemreturntype, forperatetype, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime, fcustomerreceivermember, fcustomerreceiverphone, fcustomerreceiveraddress)
    VALUES (10000305, '10000305', 'A', 3, 10000204, '6', '2', 1, 10000002, 1000101, 1100001, 'A', 'A', '', TIMESTAMP '2024-03-06 10:00:00', '王五', '13900000002', '浙江省杭州市西湖区');

INSERT INTO t_ocolmm_asentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, factualunitprice, famountandtax) VALUES (10000311, 10000301, 1, 1300002, 1, 99.00, 99.00, 99.00);
INSERT INTO t_ocolmm_asentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, factualunitprice, famountandtax) VALUES (10000312, 10000302, 1, 1300001, 2, 12.50, 12.50, 25.00);
INSERT INTO t_ocolmm_asentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, factualunitprice, famountandtax) VALUES (10000313, 10000303, 1, 1300001, 1, 12.50, 12.50, 12.50);
INSERT INTO t_ocolmm_asentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, factualunitprice, famountandtax) VALUES (10000314, 10000304, 1, 1300002, 1, 99.00, 99.00, 99.00);
INSERT INTO t_ocolmm_asentry (fentryid, fid, fseq, fitemid, fqty, ftaxprice, factualunitprice, famountandtax) VALUES (10000315, 10000305, 1, 1300002, 1, 99.00, 99.00, 99.00);
INSERT INTO t_ocolmm_asentry_s (fentryid, fid, fsrcbillentryid) VALUES (10000311, 10000301, 10000221);
INSERT INTO t_ocolmm_asentry_s (fentryid, fid, fsrcbillentryid) VALUES (10000312, 10000302, 10000211);
INSERT INTO t_ocolmm_asentry_s (fentryid, fid, fsrcbillentryid) VALUES (10000313, 10000303, 10000222);
INSERT INTO t_ocolmm_asentry_s (fentryid, fid, fsrcbillentryid) VALUES (10000314, 10000304, 10000212);
INSERT INTO t_ocolmm_asentry_s (fentryid, fid, fsrcbillentryid) VALUES (10000315, 10000305, 10000241);

-- logistics companies: two enabled, one disabled
INSERT INTO t_ocolmm_logisticscomp (fid, fnumber, fname, fenable) VALUES (10000401, 'LC01', '顺丰速运', '1');
INSERT INTO t_ocolmm_logisticscomp (fid, fnumber, fname, fenable) VALUES (10000402, 'LC02', '中通快递', '1');
INSERT INTO t_ocolmm_logisticscomp (fid, fnumber, fname, fenable) VALUES (10000403, 'LC03', '停用快递', '0');
