-- Cart and address sample data: the sample member's cart of three lines in channel CH001 (one unchecked), a
-- checked line in channel CH002's cart, and a second address beside the default one of 01-base.sql; member
-- 5000301 has neither.

INSERT INTO t_ocolsm_cartxml (fid, fmemberid, fchannelid, fitemid, fauxpropid, fspuid, fqty, fischecked, fcreatetime)
    VALUES (5000001, 2001, 1100001, 1300001, 0, 0, 2, '1', TIMESTAMP '2024-03-01 09:00:00');
INSERT INTO t_ocolsm_cartxml (fid, fmemberid, fchannelid, fitemid, fauxpropid, fspuid, fqty, fischecked, fcreatetime)
    VALUES (5000002, 2001, 1100001, 4000011, 4000102, 4000202, 1, '1', TIMESTAMP '2024-03-01 09:05:00');
INSERT INTO t_ocolsm_cartxml (fid, fmemberid, fchannelid, fitemid, fauxpropid, fspuid, fqty, fischecked, fcreatetime)
    VALUES (5000003, 2001, 1100001, 1300002, 0, 0, 1, '0', TIMESTAMP '2024-03-01 09:10:00');
INSERT INTO t_ocolsm_cartxml (fid, fmemberid, fchannelid, fitemid, fauxpropid, fspuid, fqty, fischecked, fcreatetime)
    VALUES (5000004, 2001, 1100002, 1300001, 0, 0, 1, '1', TIMESTAMP '2024-03-02 09:00:00');

INSERT INTO t_ocdbd_memberaddress (fid, fmemberid, fcontact, fphone, fcountryid, fprovinceid, fcityid, fdistrictid, fdetailedaddress, faddresstypeid, fisdefault)
    VALUES (5000101, 2001, '张三', '13900001111', 1, 330000, 330100, 330110, '文一西路969号', 2, '0');

INSERT INTO t_ocdbd_user (fid, fnumber, fname, fviplevelname, favatarurl, fmobile) VALUES (5000301, 'M5301', '李四', '普通会员', 'avatar/5000301.png', '13700005301');
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (5000301, 'M5301', '李四');
