-- Home page, catalogue and product list sample data (issue 3): ads, floors, the home content of
-- channel 1100001, the class standard of the mall platform ("7") with three class levels, two more
-- goods, the item classes of the goods' sale content, and a rate of the sale org.

-- ads: two navigation icons and a carousel of two; custom ad blocks (sorts 1-4) reuse them beside three of their own
INSERT INTO t_ocolmm_ad (fid, fnumber, fname, fadimg, furl) VALUES (3000101, 'AD0101', '新品上架', 'ad/nav-new.png', '/mall/new');
INSERT INTO t_ocolmm_ad (fid, fnumber, fname, fadimg, furl) VALUES (3000102, 'AD0102', '全部分类', 'ad/nav-class.png', '/mall/class');
INSERT INTO t_ocolmm_ad (fid, fnumber, fname, fadimg, furl) VALUES (3000103, 'AD0103', '春茶节', 'ad/flash-spring.png', '/mall/spring');
INSERT INTO t_ocolmm_ad (fid, fnumber, fname, fadimg, furl) VALUES (3000104, 'AD0104', '茶具季', 'ad/flash-ware.png', '/mall/ware');
INSERT INTO t_ocolmm_ad (fid, fnumber, fname, fadimg, furl) VALUES (3000105, 'AD0105', '会员日', 'ad/custom-member.png', '/mall/member');
INSERT INTO t_ocolmm_ad (fid, fnumber, fname, fadimg, furl) VALUES (3000106, 'AD0106', '白茶专区', 'ad/custom-white.png', '/mall/white');
INSERT INTO t_ocolmm_ad (fid, fnumber, fname, fadimg, furl) VALUES (3000107, 'AD0107', '绿茶专区', 'ad/custom-green.png', '/mall/green');

-- two more goods, sold in channel 1100001
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (3000401, 'ITEM301', '福鼎白茶饼357g', 'item/3000401.png', '<p>三年陈，枣香浓郁。</p>', 1500001, 1500001, 0, 3000411, 0.40, 0.0010, 0.13);
INSERT INTO t_ocdbd_iteminfo (fid, fnumber, fname, fthumbnail, fdescription_tag, fsaleunit, fbaseunit, fassistunit, fmaterial, fgrossweight, fvolume, ftaxrate)
    VALUES (3000402, 'ITEM302', '玻璃公道杯', 'item/3000402.png', '<p>耐热玻璃，出水顺畅。</p>', 1500002, 1500002, 0, 3000412, 0.30, 0.0020, 0.13);
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (3000421, 1100001, 3000401, '福鼎白茶饼357g', '三年陈白茶', 'item/3000401.png', 'item/3000401-1.png', '', '', '', '', 0, 158.00, 158.00, 3000411, 0, TIMESTAMP '2024-02-01 10:00:00', 3000323, '<p>三年陈，枣香浓郁。</p>');
INSERT INTO t_ocolmm_itemsale_content (fid, fchannelid, fitemid, fitemname, fshorttitle, fthumbnail, fpicture1, fpicture2, fpicture3, fpicture4, fpicture5, fspuid, fminmemberprice, fmemberprice, fmaterielid, fauxptyid, fcreatetime, fitemclass, fdescription_tag)
    VALUES (3000422, 1100001, 3000402, '玻璃公道杯', '耐热玻璃', 'item/3000402.png', 'item/3000402-1.png', '', '', '', '', 0, 35.00, 35.00, 3000412, 0, TIMESTAMP '2024-03-01 10:00:00', 3000332, '<p>耐热玻璃，出水顺畅。</p>');

-- floors: tea (no "more" link, two goods) and tea ware (more link to its class, three goods, the last an SPU's)
INSERT INTO t_ocolmm_floor (fid, fnumber, fname, fadimg, furl, flink) VALUES (3000201, 'FL01', '好茶推荐', 'floor/tea.png', '/mall/tea', '');
INSERT INTO t_ocolmm_floor (fid, fnumber, fname, fadimg, furl, flink) VALUES (3000202, 'FL02', '茶具精选', 'floor/ware.png', '/mall/teaware', 'view:ocolsm_productmoblist&classId=3000331');
INSERT INTO t_ocolmm_flooritementry (fentryid, fid, fseq, fitemid, fsort) VALUES (3000211, 3000201, 1, 1300001, 2);
INSERT INTO t_ocolmm_flooritementry (fentryid, fid, fseq, fitemid, fsort) VALUES (3000212, 3000201, 2, 3000401, 1);
INSERT INTO t_ocolmm_flooritementry (fentryid, fid, fseq, fitemid, fsort) VALUES (3000213, 3000202, 1, 1300002, 1);
INSERT INTO t_ocolmm_flooritementry (fentryid, fid, fseq, fitemid, fsort) VALUES (3000214, 3000202, 2, 3000402, 2);
INSERT INTO t_ocolmm_flooritementry (fentryid, fid, fseq, fitemid, fsort) VALUES (3000215, 3000202, 3, 4000011, 3);

-- the home content of channel 1100001; entries are listed out of sort order on purpose
INSERT INTO t_ocolmm_homecontent (fid, fnumber, fname, fchannelid, fenable) VALUES (3000001, 'HOME01', '微信商城首页', 1100001, '1');
INSERT INTO t_ocolmm_homelmentry (fentryid, fid, fseq, flmid, fsort) VALUES (3000011, 3000001, 1, 3000102, 2);
INSERT INTO t_ocolmm_homelmentry (fentryid, fid, fseq, flmid, fsort) VALUES (3000012, 3000001, 2, 3000101, 1);
INSERT INTO t_ocolmm_homeflashentry (fentryid, fid, fseq, fadid, fsort) VALUES (3000021, 3000001, 1, 3000104, 2);
INSERT INTO t_ocolmm_homeflashentry (fentryid, fid, fseq, fadid, fsort) VALUES (3000022, 3000001, 2, 3000103, 1);
INSERT INTO t_ocolmm_homecustomentry (fentryid, fid, fseq, ftemplatetype, fsort, fadid, fsubsort) VALUES (3000031, 3000001, 1, 2, 2, 3000107, 2);
INSERT INTO t_ocolmm_homecustomentry (fentryid, fid, fseq, ftemplatetype, fsort, fadid, fsubsort) VALUES (3000032, 3000001, 2, 2, 2, 3000106, 1);
INSERT INTO t_ocolmm_homecustomentry (fentryid, fid, fseq, ftemplatetype, fsort, fadid, fsubsort) VALUES (3000033, 3000001, 3, 1, 1, 3000105, 1);
INSERT INTO t_ocolmm_homecustomentry (fentryid, fid, fseq, ftemplatetype, fsort, fadid, fsubsort) VALUES (3000034, 3000001, 4, 1, 4, 3000102, 1);
INSERT INTO t_ocolmm_homecustomentry (fentryid, fid, fseq, ftemplatetype, fsort, fadid, fsubsort) VALUES (3000035, 3000001, 5, 3, 3, 3000103, 1);
INSERT INTO t_ocolmm_homecustomentry (fentryid, fid, fseq, ftemplatetype, fsort, fadid, fsubsort) VALUES (3000036, 3000001, 6, 3, 3, 3000104, 2);
INSERT INTO t_ocolmm_homecustomentry (fentryid, fid, fseq, ftemplatetype, fsort, fadid, fsubsort) VALUES (3000037, 3000001, 7, 3, 3, 3000101, 3);
INSERT INTO t_ocolmm_homefloorentry (fentryid, fid, fseq, ffloorid, fsort) VALUES (3000041, 3000001, 1, 3000202, 2);
INSERT INTO t_ocolmm_homefloorentry (fentryid, fid, fseq, ffloorid, fsort) VALUES (3000042, 3000001, 2, 3000201, 1);

-- the mall platform's class standard: tea (green tea > spring green tea, white tea) and tea ware
-- (cups and pots > sets); a disabled class is left out of the tree
INSERT INTO t_bd_itemclassstandard (fid, fnumber, fname) VALUES (3000301, 'CS01', '商城商品分类');
INSERT INTO t_ocdbd_classstandardapply (fid, fclassstandardid, fapplyplatform) VALUES (3000311, 3000301, '7');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000321, 'C01', '茶叶', 0, '1', 'class/tea.png', 3000301, '1');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000322, 'C0101', '绿茶', 3000321, '2', 'class/green.png', 3000301, '1');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000323, 'C0102', '白茶', 3000321, '2', 'class/white.png', 3000301, '1');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000324, 'C010101', '明前绿茶', 3000322, '3', 'class/spring.png', 3000301, '1');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000331, 'C02', '茶具', 0, '1', 'class/ware.png', 3000301, '1');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000332, 'C0201', '茶杯茶壶', 3000331, '2', 'class/cup.png', 3000301, '1');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000333, 'C020101', '茶具套装', 3000332, '3', 'class/set.png', 3000301, '1');
INSERT INTO t_bd_itemclass (fid, fnumber, fname, fparent, flevel, fpicture, fstandard, fenable) VALUES (3000334, 'C0202', '旧款茶盘', 3000331, '2', 'class/tray.png', 3000301, '0');

-- item classes of the base sale content rows
UPDATE t_ocolmm_itemsale_content SET fitemclass = 3000324 WHERE fid IN (1700001, 1700003);
UPDATE t_ocolmm_itemsale_content SET fitemclass = 3000333 WHERE fid = 1700002;

-- a second currency with two rates of the sale org against its base currency
INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (3000501, 'USD', '美元', '$');
INSERT INTO t_bd_exrate (fid, forg, fcurrency, frate, feffectdate) VALUES (3000511, 1000101, 3000501, 7.1000, TIMESTAMP '2024-01-01 00:00:00');
INSERT INTO t_bd_exrate (fid, forg, fcurrency, frate, feffectdate) VALUES (3000512, 1000101, 3000501, 7.2500, TIMESTAMP '2024-07-01 00:00:00');
