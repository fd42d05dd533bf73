-- Checkout sample data: shipping methods of channel CH001, freight templates for Hangzhou, the point cost rule,
-- point balances, the sale org's rate table, and a member of its own with addresses and cart rows.
-- Checkout offers the channel's pay modes of 07-pay.sql.

-- shipping methods: SH603 has no freight template for Hangzhou
INSERT INTO t_ocolmm_shipping (fid, fchannelid, fnumber, fname) VALUES (6000011, 1100001, 'SH601', '快递配送');
INSERT INTO t_ocolmm_shipping (fid, fchannelid, fnumber, fname) VALUES (6000012, 1100001, 'SH602', '同城急送');
INSERT INTO t_ocolmm_shipping (fid, fchannelid, fnumber, fname) VALUES (6000013, 1100001, 'SH603', '大件物流');

-- freight templates for the city 330100: first weight (kg) / volume (m3) and its price, then each further step
INSERT INTO t_ocolmm_freighttemplate (fid, fnumber, fname, fchannelid, fshippingid, fenable) VALUES (6000021, 'FT601', '快递运费', 1100001, 6000011, '1');
INSERT INTO t_ocolmm_freightregion (fentryid, fid, fseq, fcityid, ffirstweight, ffirstweightprice, faddweight, faddweightprice, ffirstvolume, ffirstvolumeprice, faddvolume, faddvolumeprice)
    VALUES (6000022, 6000021, 1, 330100, 1, 8.00, 1, 3.00, 0.01, 8.00, 0.01, 5.00);
INSERT INTO t_ocolmm_freighttemplate (fid, fnumber, fname, fchannelid, fshippingid, fenable) VALUES (6000023, 'FT602', '同城运费', 1100001, 6000012, '1');
INSERT INTO t_ocolmm_freightregion (fentryid, fid, fseq, fcityid, ffirstweight, ffirstweightprice, faddweight, faddweightprice, ffirstvolume, ffirstvolumeprice, faddvolume, faddvolumeprice)
    VALUES (6000024, 6000023, 1, 330100, 1, 15.00, 1, 5.00, 0.01, 15.00, 0.01, 8.00);

-- point cost rule of the sale org and channel: 1 point pays 0.10, 10 to 500 points, at most 80% of the order in points
INSERT INTO t_ocdbd_pointcostrule (fid, fnumber, fname, fuseorg, fchannelid, fbiztypenum, fcurrencynum, fpointtypeid, fpointprice, fminqty, fmaxqty, fminrate, fmaxrate, fbegindate, fenddate, fenable)
    VALUES (6000031, 'PR601', '积分抵现', 1000101, 1100001, '1021', 'CNY', 6000041, 0.10, 10, 500, 0, 0.8, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2099-12-31 23:59:59', '1');

-- rate table of the sale org: base currency CNY (the rates are in bd_exrate)
INSERT INTO t_bd_exratetable (fid, fnumber, fname, forg, fbasecurrency) VALUES (6000051, 'ER601', '华东汇率表', 1000101, 1000001);

-- member 6000091 with a default and a second address, and cart rows (one checked)
INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (6000091, 'M6091', '李四', '白银会员', 'avatar/6000091.png', '13900006091');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (6000091, 'M6091', '李四');
INSERT INTO t_ocdbd_memberaddress (fid, fmemberid, fcontact, fphone, fcountryid, fprovinceid, fcityid, fdistrictid, fdetailedaddress, faddresstypeid, fisdefault)
    VALUES (6000061, 6000091, '李四', '13900006091', 1, 330000, 330100, 330106, '天目山路88号', 1, '1');
INSERT INTO t_ocdbd_memberaddress (fid, fmemberid, fcontact, fphone, fcountryid, fprovinceid, fcityid, fdistrictid, fdetailedaddress, faddresstypeid, fisdefault)
    VALUES (6000062, 6000091, '王五', '13700006092', 1, 330000, 330100, 330110, '文一西路969号', 2, '0');
INSERT INTO t_ocolsm_cartxml (fid, fmemberid, fchannelid, fitemid, fauxpropid, fspuid, fqty, fischecked, fcreatetime)
    VALUES (6000071, 6000091, 1100001, 1300001, 0, 0, 2, '1', TIMESTAMP '2024-03-01 10:00:00');
INSERT INTO t_ocolsm_cartxml (fid, fmemberid, fchannelid, fitemid, fauxpropid, fspuid, fqty, fischecked, fcreatetime)
    VALUES (6000072, 6000091, 1100001, 1300002, 0, 0, 1, '0', TIMESTAMP '2024-03-01 10:05:00');

-- point balances of point type 6000041
INSERT INTO t_ocric_pointsaving (fid, fmemberid, fpointtypeid, favailableqty, ffrozenqty) VALUES (6000081, 2001, 6000041, 500, 0);
INSERT INTO t_ocric_pointsaving (fid, fmemberid, fpointtypeid, favailableqty, ffrozenqty) VALUES (6000082, 6000091, 6000041, 1000, 0);
