-- Base sample data: currency, orgs, customer, channels, stores, member, divisions, address, items, articles.

-- currency
INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (1000001, 'CNY', '人民币', '¥');

-- organisations: sale org and settlement org
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (1000101, 'ORG01', '华东销售公司');
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (1000102, 'ORG02', '华东结算中心');

-- customer the online orders are billed to
INSERT INTO t_bd_customer (fid, fnumber, fname) VALUES (1000201, 'CUS001', '线上商城零售客户');

-- sale channels, both in CNY under the sale org
INSERT INTO t_ocdbd_channel (fid, fnumber, fname, fcurrency, fsaleorg) VALUES (1100001, 'CH001', '微信商城', 1000001, 1000101);
INSERT INTO t_ocdbd_channel (fid, fnumber, fname, fcurrency, fsaleorg) VALUES (1100002, 'CH002', '门店小程序', 1000001, 1000101);

-- stores: S001 is the default store
INSERT INTO t_ocolmm_mallinfo (fid, fnumber, fname, fisdefault, flogo, fappid, fappsecret, fautocancle, fcancletimespan, fcustomerid, fsettleorgid, fitemid, fchannelid, faftersalesdoortake)
    VALUES (1200001, 'S001', '优选生活馆', '1', 'mall/s001/logo.png', 'wx10000000000s001', 'secret-s001', '1', 30, 1000201, 1000102, 1300003, 1100001, '1');
INSERT INTO t_ocolmm_mallinfo (fid, fnumber, fname, fisdefault, flogo, fappid, fappsecret, fautocancle, fcancletimespan, fcustomerid, fsettleorgid, fitemid, fchannelid, faftersalesdoortake)
    VALUES (1200002, 'S002', '优选社区店', '0', 'mall/s002/logo.png', 'wx10000000000s002', 'secret-s002', '1', 30, 1000201, 1000102, 1300003, 1100002, '0');

-- member 2001 (the same id as portal member and as platform user)
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (2001, 'M2001', '张三', '黄金会员', 'avatar/2001.png', '13812345678');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (2001, 'M2001', '张三');

-- administrative divisions of country 1: province, city, two districts
INSERT INTO t_bd_admindivision (fid, fnumber, fname, fparent, flevel, fcountryid) VALUES (330000, '330000', '浙江省', 0, 1, 1);
INSERT INTO t_bd_admindivision (fid, fnumber, fname, fparent, flevel, fcountryid) VALUES (330100, '330100', '杭州市', 330000, 2, 1);
INSERT INTO t_bd_admindivision (fid, fnumber, fname, fparent, flevel, fcountryid) VALUES (330106, '330106', '西湖区', 330100, 3, 1);
INSERT INTO t_bd_admindivision (fid, fnumber, fname, fparent, flevel, fcountryid) VALUES (330110, '330110', '余杭区', 330100, 3, 1);

-- the member's default delivery address
INSERT INTO t_ocdbd_memberaddress (fid, fmemberid, fcontact, fphone, fcountryid, fprovinceid, fcityid, fdistrictid, fdetailedaddress, faddresstypeid, fisdefault)
    VALUES (1400001, 2001, '张三', '13812345678', 1, 330000, 330100, 330106, '文三路100号', 1, '1');

-- items: two goods and the freight item (taxrate is a fraction)
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (1300001, 'ITEM001', '有机绿茶250g', 'item/1300001.png', '<p>明前采摘，清香回甘。</p>', 1500001, 1500001, 0, 1600001, 0.25, 0.0010, 0.13);
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (1300002, 'ITEM002', '陶瓷茶具套装', 'item/1300002.png', '<p>一壶四杯，手工烧制。</p>', 1500002, 1500002, 0, 1600002, 1.80, 0.0200, 0.13);
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (1300003, 'FREIGHT', '运费', 'item/freight.png', '', 1500001, 1500001, 0, 1600003, 0, 0, 0.13);

-- sale content of the goods per channel (member prices)
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (1700001, 1100001, 1300001, '有机绿茶250g', '明前新茶', 'item/1300001.png', 'item/1300001-1.png', 'item/1300001-2.png', '', '', '', 0, 12.50, 12.50, 1600001, 0, TIMESTAMP '2024-01-01 10:00:00', 0, '<p>明前采摘，清香回甘。</p>');
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (1700002, 1100001, 1300002, '陶瓷茶具套装', '一壶四杯', 'item/1300002.png', 'item/1300002-1.png', '', '', '', '', 0, 99.00, 99.00, 1600002, 0, TIMESTAMP '2024-01-02 10:00:00', 0, '<p>一壶四杯，手工烧制。</p>');
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (1700003, 1100002, 1300001, '有机绿茶250g', '社区店特价', 'item/1300001.png', 'item/1300001-1.png', '', '', '', '', 0, 11.80, 11.80, 1600001, 0, TIMESTAMP '2024-01-03 10:00:00', 0, '<p>明前采摘，清香回甘。</p>');

-- articles: type '1' help, '2' news
INSERT INTO t_ocolmm_article (fid, fbillno, ftitle, farticletype, farticlecontent_tag, fenable) VALUES (1800001, 'HELP001', '如何下单', '1', '<p>选好商品加入购物车，去结算并提交订单。</p>', '1');
INSERT INTO t_ocolmm_article (fid, fbillno, ftitle, farticletype, farticlecontent_tag, fenable) VALUES (1800002, 'HELP002', '退换货说明', '1', '<p>签收后七天内可在我的订单中申请售后。</p>', '1');
INSERT INTO t_ocolmm_article (fid, fbillno, ftitle, farticletype, farticlecontent_tag, fenable) VALUES (1800003, 'NEWS001', '春茶上市', '2', '<p>今年第一批明前绿茶已经到店。</p>', '1');
INSERT INTO t_ocolmm_article (fid, fbillno, ftitle, farticletype, farticlecontent_tag, fenable) VALUES (1800004, 'NEWS002', '会员积分翻倍', '2', '<p>本月下单积分翻倍，积分可抵扣货款。</p>', '1');
