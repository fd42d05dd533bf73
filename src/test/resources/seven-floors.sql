-- Five more floors on the home page of channel 1100001, sorted after the sample's two; only the last, the
-- seventh, has goods: the SPU's T-shirt
INSERT INTO t_ocolmm_floor (fid, fnumber, fname, fadimg, furl, flink) SELECT 3000200 + X, 'FL0' || X, '楼层' || X, 'floor/more.png', '', '' FROM SYSTEM_RANGE(3, 7);
INSERT INTO t_ocolmm_homefloorentry (fentryid, fid, fseq, ffloorid, fsort) SELECT 3000040 + X, 3000001, X, 3000200 + X, X FROM SYSTEM_RANGE(3, 7);
INSERT INTO t_ocolmm_flooritementry (fentryid, fid, fseq, fitemid, fsort) VALUES (3000216, 3000207, 1, 4000011, 1);
