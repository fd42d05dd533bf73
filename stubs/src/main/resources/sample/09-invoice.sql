-- Invoice sample data: a member of its own with four completed orders of store S001.
-- Order 9000001 has an issued invoice, order 9000002 an applied one, order 9000003 none yet,
-- order 9000004 is cancelled. The orders are ten to thirty days old, so an issued invoice may still be changed.

INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (9000900, 'M9000900', '李四', '白银会员', 'avatar/9000900.png', '13900009000');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (9000900, 'M9000900', '李四');

INSERT INTO t_ocolmm_orders (fid, fbillno, fnumber, fbillstatus, fcancelstatus, fclosestatus, fcreatetime, fmallid, fmemberid, forderstatus, fpaymentstatus, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (9000001, 'SO9000001', 'SO9000001', 'C', 'A', 'A', DATEADD('DAY', -30, CURRENT_TIMESTAMP), 1200001, 9000900, '7', '3', 124.00, 10.00, 134.00, 134.00, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fnumber, fbillstatus, fcancelstatus, fclosestatus, fcreatetime, fmallid, fmemberid, forderstatus, fpaymentstatus, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (9000002, 'SO9000002', 'SO9000002', 'C', 'A', 'A', DATEADD('DAY', -20, CURRENT_TIMESTAMP), 1200001, 9000900, '7', '3', 99.00, 0, 99.00, 99.00, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fnumber, fbillstatus, fcancelstatus, fclosestatus, fcreatetime, fmallid, fmemberid, forderstatus, fpaymentstatus, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (9000003, 'SO9000003', 'SO9000003', 'C', 'A', 'A', DATEADD('DAY', -10, CURRENT_TIMESTAMP), 1200001, 9000900, '7', '3', 37.50, 0, 37.50, 37.50, 0, 1000001);
INSERT INTO t_ocolmm_orders (fid, fbillno, fnumber, fbillstatus, fcancelstatus, fclosestatus, fcreatetime, fmallid, fmemberid, forderstatus, fpaymentstatus, fitemtotalamount, fshipamount, fapamount, fpaidamount, fneedpayamount, fbillsettlecurrid)
    VALUES (9000004, 'SO9000004', 'SO9000004', 'C', 'B', 'A', DATEADD('DAY', -10, CURRENT_TIMESTAMP), 1200001, 9000900, '8', '1', 12.50, 0, 12.50, 0, 12.50, 1000001);

-- order lines; the freight line of order 9000001 is left out of the invoice list
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fqty, ftaxprice, factunitprice, fisshipping)
    VALUES (9000011, 9000001, 1, 1300001, '', 2, 12.50, 12.50, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fqty, ftaxprice, factunitprice, fisshipping)
    VALUES (9000012, 9000001, 2, 1300002, '', 1, 99.00, 99.00, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fqty, ftaxprice, factunitprice, fisshipping)
    VALUES (9000013, 9000001, 3, 1300003, '', 1, 10.00, 10.00, '1');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fqty, ftaxprice, factunitprice, fisshipping)
    VALUES (9000021, 9000002, 1, 1300002, '', 1, 99.00, 99.00, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fqty, ftaxprice, factunitprice, fisshipping)
    VALUES (9000031, 9000003, 1, 1300001, '', 3, 12.50, 12.50, '0');
INSERT INTO t_ocolmm_ordersentry (fentryid, fid, fseq, fitemid, fmodelnumname, fqty, ftaxprice, factunitprice, fisshipping)
    VALUES (9000041, 9000004, 1, 1300001, '', 1, 12.50, 12.50, '0');

-- invoices: an issued personal e-invoice and an applied VAT special invoice
INSERT INTO t_ocolmm_ordersinvoice (fid, fbillno, fbillstatus, forderid, fmemberid, forg, fchannelid, finvoiceamount, finvoicestatus, fcancelstatus, fopeninvoicetype, finvoicetype, finvoicetitle, finvoicecontent,
        ftaxpayercode, fregisteredaddress, fregisteredphone, fbank, fbankaccount, freceivername, freceivermobile, fcountryid, fprovinceid, fcityid, fcountyid, fdivisionid, freceiveraddress, ffulladdress, finvoicecode, finvoiceno, fpdflink, fcreatetime)
    VALUES (9000101, 'FP9000101', 'C', 9000001, 9000900, 1000101, 1100001, 134.00, '1', 'A', '1', '1', '李四', '商品明细',
        '', '', '', '', '', '', '', 0, 0, 0, 0, 0, '', '', '033001900111', '09000101', 'invoice/9000101.pdf', DATEADD('DAY', -28, CURRENT_TIMESTAMP));
INSERT INTO t_ocolmm_ordersinvoice (fid, fbillno, fbillstatus, forderid, fmemberid, forg, fchannelid, finvoiceamount, finvoicestatus, fcancelstatus, fopeninvoicetype, finvoicetype, finvoicetitle, finvoicecontent,
        ftaxpayercode, fregisteredaddress, fregisteredphone, fbank, fbankaccount, freceivername, freceivermobile, fcountryid, fprovinceid, fcityid, fcountyid, fdivisionid, freceiveraddress, ffulladdress, finvoicecode, finvoiceno, fpdflink, fcreatetime)
    VALUES (9000102, 'FP9000102', 'B', 9000002, 9000900, 1000101, 1100001, 99.00, '2', 'A', '1', '2', '杭州茶香贸易有限公司', '商品分类',
        '91330106MA2H000001', '杭州市西湖区文二路8号', '0571-88886666', '杭州银行西湖支行', '3301040160000001', '李四', '13900009000', 1, 330000, 330100, 330106, 330106, '文二路8号3楼', '浙江省杭州市西湖区文二路8号3楼', '', '', '', DATEADD('DAY', -18, CURRENT_TIMESTAMP));
