-- Product detail sample data: a single item and an SPU of three variants (one item in two colours, a large one),
-- the colours as auxiliary properties, the SPU's spec map, stock in a warehouse, and the sale org's customer
-- params with stock matching on. The member's default address and its divisions are in 01-base.sql.

-- items: a T-shirt sold in variants and a single tea tray
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (4000011, 'ITEM4011', '纯棉T恤', 'item/4000011.png', '<p>精梳棉，透气柔软。</p>', 1500001, 1500001, 0, 4000061, 0.20, 0.0020, 0.13);
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (4000012, 'ITEM4012', '竹制茶盘', 'item/4000012.png', '<p>整竹拼制，带储水槽。</p>', 1500001, 1500001, 0, 4000062, 1.20, 0.0100, 0.13);
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (4000013, 'ITEM4013', '纯棉T恤加大', 'item/4000013.png', '<p>加大码，宽松版型。</p>', 1500001, 1500001, 0, 4000063, 0.25, 0.0020, 0.13);

-- the T-shirt's auxiliary properties (its colours)
INSERT INTO t_ocdbd_itemauxpty (fid, fnumber, fname, fitemid) VALUES (4000101, 'WHITE', '白色', 4000011);
INSERT INTO t_ocdbd_itemauxpty (fid, fnumber, fname, fitemid) VALUES (4000102, 'BLACK', '黑色', 4000011);
INSERT INTO t_ocdbd_itemauxpty (fid, fnumber, fname, fitemid) VALUES (4000103, 'GREY', '灰色', 4000013);

-- the SPU and its spec map: one detail per variant, spumapids = the ids of its spec values (colour)
INSERT INTO t_ocdbd_spu (fid, fnumber, fname) VALUES (4000021, 'SPU4021', '纯棉T恤');
INSERT INTO t_entryentity_specmap (fentryid, fid, fseq, fspumapids, fspumapname, fitemid, fauxptyid) VALUES (4000201, 4000021, 1, '4000301', '白色', 4000011, 4000101);
INSERT INTO t_entryentity_specmap (fentryid, fid, fseq, fspumapids, fspumapname, fitemid, fauxptyid) VALUES (4000202, 4000021, 2, '4000302', '黑色', 4000011, 4000102);
INSERT INTO t_entryentity_specmap (fentryid, fid, fseq, fspumapids, fspumapname, fitemid, fauxptyid) VALUES (4000203, 4000021, 3, '4000303', '灰色', 4000013, 4000103);

-- sale content in channel CH001: the three variants at different prices, the tea tray
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (4000031, 1100001, 4000011, '纯棉T恤', '夏季新款', 'item/4000011.png', 'item/4000011-1.png', 'item/4000011-2.png', '', '', '', 4000021, 59.00, 59.00, 4000061, 4000101, TIMESTAMP '2024-02-01 10:00:00', 0, '<p>精梳棉，透气柔软。</p>');
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (4000032, 1100001, 4000013, '纯棉T恤加大', '夏季新款', 'item/4000013.png', 'item/4000013-1.png', '', '', '', '', 4000021, 79.00, 79.00, 4000063, 4000103, TIMESTAMP '2024-02-01 10:00:00', 0, '<p>加大码，宽松版型。</p>');
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (4000034, 1100001, 4000011, '纯棉T恤', '夏季新款', 'item/4000011.png', 'item/4000011-3.png', '', '', '', '', 4000021, 59.00, 69.00, 4000061, 4000102, TIMESTAMP '2024-02-01 10:00:00', 0, '<p>精梳棉，透气柔软。</p>');
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (4000033, 1100001, 4000012, '竹制茶盘', '整竹拼制', 'item/4000012.png', 'item/4000012-1.png', '', '', '', '', 0, 45.00, 45.00, 4000062, 0, TIMESTAMP '2024-02-02 10:00:00', 0, '<p>整竹拼制，带储水槽。</p>');

-- stock of a warehouse serving the province 浙江省
INSERT INTO t_ococic_warehousestock (fid, fwarehousename, fdivisionid, fmaterialid, fauxptyid, fqty) VALUES (4000051, '杭州仓', 330000, 4000061, 4000101, 120);
INSERT INTO t_ococic_warehousestock (fid, fwarehousename, fdivisionid, fmaterialid, fauxptyid, fqty) VALUES (4000052, '杭州仓', 330000, 4000062, 0, 30);

-- customer params of the sale org: match stock across channels
INSERT INTO t_ocdbd_customerparam (fid, fsaleorgid, fisinventorymatch) VALUES (4000041, 1000101, '1');
