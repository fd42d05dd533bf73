-- Orders sample: member 8000001 with orders in statuses 1 to 5 and 7, their lines (each with a freight
-- line), money details, receipts, an invoice, after-sales bills and point balances.

-- member 8000001 (portal member and platform user)
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (8000001, 'M8000001', '李四', '白银会员', 'avatar/8000001.png', '13900008001');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (8000001, 'M8000001', '李四');

-- points of two types: 10.4 + 2.3 available
INSERT INTO t_ocric_pointsaving (fid, fmemberid, fpointtypeid, favailableqty, ffrozenqty) VALUES (8000401, 8000001, 8000411, 10.4, 0);
INSERT INTO t_ocric_pointsaving (fid, fmemberid, fpointtypeid, favailableqty, ffrozenqty) VALUES (8000402, 8000001, 8000412, 2.3, 5);

-- pay type and shipping names the orders refer to (no channel: not offered at checkout)
INSERT INTO t_ocolmm_paytype (fid, fchannelid, fnumber, fname, fpayconfigid, fpaywaytype, fsort) VALUES (8000201, 0, 'PT8', '在线支付', 0, '', 1);
INSERT INTO t_ocolmm_shipping (fid, fchannelid, fnumber, fname) VALUES (8000211, 0, 'SH8', '快递配送');

-- a product family whose spec line 8000511 is item 1300001
INSERT INTO t_ocdbd_spu (fid, fnumber, fname) VALUES (8000501, 'SPU8', '有机绿茶');
INSERT INTO t_entryentity_specmap (fentryid, fid, fseq, fspumapids, fspumapname, fitemid, fauxptyid) VALUES (8000511, 8000501, 1, '', '250g', 1300001, 8000521);

-- orders: 8000101 to pay (placed now, so its pay countdown runs), 8000102 paid (to ship), 8000103 to
-- receive (invoiced), 8000104 completed, 8000105 partly paid, 8000106 partly shipped
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, fmallid, forg, fmemberid, forderstatus, fpaymentstatus, fpaytype, fshippingtype,
    freceivecontact, freceivemobile, ffulladdress, fnote, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (8000101, '20240308000101', 'C', 'A', 'A', CURRENT_TIMESTAMP, 1200001, 1000101, 8000001, '1', '1', 8000201, 8000211,
    '李四', '13900008001', '浙江省杭州市西湖区文三路8号', '请尽快发货', 25.00, 8.00, 28.00, 0, 28.00, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, fmallid, forg, fmemberid, forderstatus, fpaymentstatus, fpaytype, fshippingtype,
    freceivecontact, freceivemobile, ffulladdress, fnote, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (8000102, '20240308000102', 'C', 'A', 'A', TIMESTAMP '2024-03-08 10:00:00', 1200001, 1000101, 8000001, '3', '3', 8000201, 8000211,
    '李四', '13900008001', '浙江省杭州市西湖区文三路8号', '', 99.00, 10.00, 90.00, 90.00, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, fmallid, forg, fmemberid, forderstatus, fpaymentstatus, fpaytype, fshippingtype,
    freceivecontact, freceivemobile, ffulladdress, fnote, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (8000103, '20240308000103', 'C', 'A', 'A', TIMESTAMP '2024-03-08 11:00:00', 1200001, 1000101, 8000001, '5', '3', 8000201, 8000211,
    '李四', '13900008001', '浙江省杭州市西湖区文三路8号', '', 12.50, 8.00, 20.50, 20.50, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, fmallid, forg, fmemberid, forderstatus, fpaymentstatus, fpaytype, fshippingtype,
    freceivecontact, freceivemobile, ffulladdress, fnote, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (8000104, '20240308000104', 'C', 'A', 'A', TIMESTAMP '2024-03-08 12:00:00', 1200001, 1000101, 8000001, '7', '3', 8000201, 8000211,
    '李四', '13900008001', '浙江省杭州市西湖区文三路8号', '', 99.00, 10.00, 109.00, 109.00, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, fmallid, forg, fmemberid, forderstatus, fpaymentstatus, fpaytype, fshippingtype,
    freceivecontact, freceivemobile, ffulladdress, fnote, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (8000105, '20240308000105', 'C', 'A', 'A', TIMESTAMP '2024-03-08 13:00:00', 1200001, 1000101, 8000001, '2', '2', 8000201, 8000211,
    '李四', '13900008001', '浙江省杭州市西湖区文三路8号', '', 12.50, 8.00, 20.50, 10.00, 10.50, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fbillstatus, fclosestatus, fcancelstatus, fcreatetime, fmallid, forg, fmemberid, forderstatus, fpaymentstatus, fpaytype, fshippingtype,
    freceivecontact, freceivemobile, ffulladdress, fnote, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (8000106, '20240308000106', 'C', 'A', 'A', TIMESTAMP '2024-03-08 14:00:00', 1200001, 1000101, 8000001, '4', '3', 8000201, 8000211,
    '李四', '13900008001', '浙江省杭州市西湖区文三路8号', '', 12.50, 8.00, 20.50, 20.50, 0, 1000001);

-- order lines: goods first, the freight line (isshipping '1') last
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000111, 8000101, 1, 1300001, 8000511, '', 1600001, 1500001, 2, 1500001, 2, 12.50, 12.50, 12.50, 11.06, 25.00, 25.00, 22.12, 2.88, 13, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000112, 8000101, 2, 1300003, 0, '', 1600003, 1500001, 1, 1500001, 1, 8.00, 8.00, 8.00, 7.08, 8.00, 8.00, 7.08, 0.92, 13, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000121, 8000102, 1, 1300002, 0, '', 1600002, 1500002, 1, 1500002, 1, 99.00, 99.00, 99.00, 87.61, 99.00, 99.00, 87.61, 11.39, 13, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000122, 8000102, 2, 1300003, 0, '', 1600003, 1500001, 1, 1500001, 1, 10.00, 10.00, 10.00, 8.85, 10.00, 10.00, 8.85, 1.15, 13, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000131, 8000103, 1, 1300001, 0, '', 1600001, 1500001, 1, 1500001, 1, 12.50, 12.50, 12.50, 11.06, 12.50, 12.50, 11.06, 1.44, 13, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000132, 8000103, 2, 1300003, 0, '', 1600003, 1500001, 1, 1500001, 1, 8.00, 8.00, 8.00, 7.08, 8.00, 8.00, 7.08, 0.92, 13, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000141, 8000104, 1, 1300002, 0, '', 1600002, 1500002, 1, 1500002, 1, 99.00, 99.00, 99.00, 87.61, 99.00, 99.00, 87.61, 11.39, 13, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000142, 8000104, 2, 1300003, 0, '', 1600003, 1500001, 1, 1500001, 1, 10.00, 10.00, 10.00, 8.85, 10.00, 10.00, 8.85, 1.15, 13, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000151, 8000105, 1, 1300001, 0, '', 1600001, 1500001, 1, 1500001, 1, 12.50, 12.50, 12.50, 11.06, 12.50, 12.50, 11.06, 1.44, 13, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000152, 8000105, 2, 1300003, 0, '', 1600003, 1500001, 1, 1500001, 1, 8.00, 8.00, 8.00, 7.08, 8.00, 8.00, 7.08, 0.92, 13, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000161, 8000106, 1, 1300001, 0, '', 1600001, 1500001, 1, 1500001, 1, 12.50, 12.50, 12.50, 11.06, 12.50, 12.50, 11.06, 1.44, 13, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fspuid, fmodelnumname, fmaterial, funitid, fqty, fbaseunitid, fbaseunitqty, ftaxprice, factunitprice, facttaxprice, fprice, fproductamount, ftaxpricetatol, famount, fentrytaxamount, ftaxrate, fisshipping)
    VALUES (8000162, 8000106, 2, 1300003, 0, '', 1600003, 1500001, 1, 1500001, 1, 8.00, 8.00, 8.00, 7.08, 8.00, 8.00, 7.08, 0.92, 13, '1');

-- money details per line: 1 goods, 2 points, 3 coupon, 4 promotion, 5 freight
INSERT INTO t_ocolmm_oemoneydetail (fentryid, fid, fseq, fmoneytype, fitemdetailamount, fitemdetailnote) VALUES (8000171, 8000111, 1, '1', 25.00, '商品金额');
INSERT INTO t_ocolmm_oemoneydetail (fentryid, fid, fseq, fmoneytype, fitemdetailamount, fitemdetailnote) VALUES (8000172, 8000111, 2, '3', -5.00, '优惠券');
INSERT INTO t_ocolmm_oemoneydetail (fentryid, fid, fseq, fmoneytype, fitemdetailamount, fitemdetailnote) VALUES (8000173, 8000112, 1, '5', 8.00, '运费');
INSERT INTO t_ocolmm_oemoneydetail (fentryid, fid, fseq, fmoneytype, fitemdetailamount, fitemdetailnote) VALUES (8000174, 8000121, 1, '1', 99.00, '商品金额');
INSERT INTO t_ocolmm_oemoneydetail (fentryid, fid, fseq, fmoneytype, fitemdetailamount, fitemdetailnote) VALUES (8000175, 8000121, 2, '4', -9.00, '满减');
INSERT INTO t_ocolmm_oemoneydetail (fentryid, fid, fseq, fmoneytype, fitemdetailamount, fitemdetailnote) VALUES (8000176, 8000121, 3, '2', -10.00, '积分抵扣');
INSERT INTO t_ocolmm_oemoneydetail (fentryid, fid, fseq, fmoneytype, fitemdetailamount, fitemdetailnote) VALUES (8000177, 8000122, 1, '5', 10.00, '运费');

-- receipts of the paid orders: 8000102 paid 90.00 online and 10.00 in points (8)
INSERT INTO t_ocolmm_receivepay (fentryid, fid, fseq, fpaymentmethod, fsettlecurrid, frecamount, fcollectiontime) VALUES (8000181, 8000102, 1, '1', 1000001, 90.00, TIMESTAMP '2024-03-08 10:05:00');
INSERT INTO t_ocolmm_receivepay (fentryid, fid, fseq, fpaymentmethod, fsettlecurrid, frecamount, fcollectiontime) VALUES (8000182, 8000102, 2, '8', 1000001, 10.00, TIMESTAMP '2024-03-08 10:05:00');
INSERT INTO t_ocolmm_receivepay (fentryid, fid, fseq, fpaymentmethod, fsettlecurrid, frecamount, fcollectiontime) VALUES (8000183, 8000103, 1, '1', 1000001, 20.50, TIMESTAMP '2024-03-08 11:05:00');
INSERT INTO t_ocolmm_receivepay (fentryid, fid, fseq, fpaymentmethod, fsettlecurrid, frecamount, fcollectiontime) VALUES (8000184, 8000104, 1, '1', 1000001, 109.00, TIMESTAMP '2024-03-08 12:05:00');
INSERT INTO t_ocolmm_receivepay (fentryid, fid, fseq, fpaymentmethod, fsettlecurrid, frecamount, fcollectiontime) VALUES (8000185, 8000105, 1, '1', 1000001, 10.00, TIMESTAMP '2024-03-08 13:05:00');
INSERT INTO t_ocolmm_receivepay (fentryid, fid, fseq, fpaymentmethod, fsettlecurrid, frecamount, fcollectiontime) VALUES (8000186, 8000106, 1, '1', 1000001, 20.50, TIMESTAMP '2024-03-08 14:05:00');

-- the invoice of order 8000103: ordinary, issued, valid
INSERT INTO t_ocolmm_ordersinvoice (fid, fbillno, fbillstatus, forderid, fmemberid, forg, fchannelid, finvoiceamount, finvoicestatus, fcancelstatus, fopeninvoicetype, finvoicetype,
    finvoicetitle, finvoicecontent, freceivername, freceivermobile, fcreatetime)
    VALUES (8000301, '20240308000301', 'C', 8000103, 8000001, 1000101, 1100001, 20.50, '1', 'A', '1', '1', '李四', '商品明细', '李四', '13900008001', TIMESTAMP '2024-03-08 11:10:00');

-- after-sales bills of the completed order 8000104: one in progress (counted), one finished (F), one cancelled
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime)
    VALUES (8000601, '20240309000601', 'B', 3, 8000104, '1', 8000001, 1000101, 1100001, 'A', 'A', '茶具破损', TIMESTAMP '2024-03-09 09:00:00');
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime)
    VALUES (8000602, '20240309000602', 'F', 3, 8000104, '1', 8000001, 1000101, 1100001, 'A', 'A', '', TIMESTAMP '2024-03-09 10:00:00');
INSERT INTO t_ocolmm_aftersales (fid, fbillno, fbillstatus, fbilltype, forderid, freturnreason, fcreator, forg, fchannelid, fclosestatus, fcancelstatus, fcomment, fcreatetime)
    VALUES (8000603, '20240309000603', 'B', 3, 8000104, '1', 8000001, 1000101, 1100001, 'A', 'B', '', TIMESTAMP '2024-03-09 11:00:00');
INSERT INTO t_ocolmm_asentry (fentryid, fid, fseq, fitemid, fqty, factualunitprice) VALUES (8000611, 8000601, 1, 1300002, 1, 99.00);
INSERT INTO t_ocolmm_asentry_s (fentryid, fid, fsrcbillentryid) VALUES (8000611, 8000601, 8000141);
