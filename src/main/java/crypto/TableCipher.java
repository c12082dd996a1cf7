package crypto;

import xc.Unsigned;
import xc.Word32;

/**
 * Table-driven mixing of a 64-bit block with a 64-bit key block.  Each
 * 32-bit word is split into bytes, and every byte selects an entry from one
 * of four 256-entry tables; the selected entries are combined with XOR.
 */
public abstract class TableCipher {
	
	/**
	 * Indexed by the top byte (bits 24 to 31) of each half-round value. Like the other three
	 * tables it must hold exactly 256 entries, because any byte value from 0 to 255 can occur as
	 * an index and a shorter table would throw ArrayIndexOutOfBoundsException. The entries are
	 * only ever combined by XOR, so their being stored as signed ints has no effect on the result.
	 * Entry 0 is zero here as in every table, so a zero byte adds nothing to the XOR.
	 */
	private static final Word32[] tableA = new Word32[] {
		Word32.box(0), Word32.box(-227835133), Word32.box(-516198153), Word32.box(324072436),
		Word32.box(-946170081), Word32.box(904991772), Word32.box(648144872), Word32.box(-724933397),
		Word32.box(-1965467441), Word32.box(2024987596), Word32.box(1809983544), Word32.box(-1719030981),
		Word32.box(1296289744), Word32.box(-1087877933), Word32.box(-1401372889), Word32.box(1578318884),
		Word32.box(274646895), Word32.box(-499825556), Word32.box(-244992104), Word32.box(51262619),
		Word32.box(-675000208), Word32.box(632279923), Word32.box(922689671), Word32.box(-996891772),
		Word32.box(-1702387808), Word32.box(1760304291), Word32.box(2075979607), Word32.box(-1982370732),
		Word32.box(1562183871), Word32.box(-1351185476), Word32.box(-1138329528), Word32.box(1313733451),
		Word32.box(549293790), Word32.box(-757723683), Word32.box(-1048117719), Word32.box(871202090),
		Word32.box(-416867903), Word32.box(357341890), Word32.box(102525238), Word32.box(-193467851),
		Word32.box(-1436232175), Word32.box(1477399826), Word32.box(1264559846), Word32.box(-1187764763),
		Word32.box(1845379342), Word32.box(-1617575411), Word32.box(-1933233671), Word32.box(2125378298),
		Word32.box(820201905), Word32.box(-1031222606), Word32.box(-774358714), Word32.box(598981189),
		Word32.box(-143008082), Word32.box(85089709), Word32.box(373468761), Word32.box(-467063462),
		Word32.box(-1170599554), Word32.box(1213305469), Word32.box(1526817161), Word32.box(-1452612982),
		Word32.box(2107672161), Word32.box(-1882520222), Word32.box(-1667500394), Word32.box(1861252501),
		Word32.box(1098587580), Word32.box(-1290756417), Word32.box(-1606390453), Word32.box(1378610760),
		Word32.box(-2032039261), Word32.box(1955203488), Word32.box(1742404180), Word32.box(-1783531177),
		Word32.box(-878557837), Word32.box(969524848), Word32.box(714683780), Word32.box(-655182201),
		Word32.box(205050476), Word32.box(-28094097), Word32.box(-318528869), Word32.box(526918040),
		Word32.box(1361435347), Word32.box(-1555146288), Word32.box(-1340167644), Word32.box(1114974503),
		Word32.box(-1765847604), Word32.box(1691668175), Word32.box(2005155131), Word32.box(-2047885768),
		Word32.box(-604208612), Word32.box(697762079), Word32.box(986182379), Word32.box(-928222744),
		Word32.box(476452099), Word32.box(-301099520), Word32.box(-44210700), Word32.box(255256311),
		Word32.box(1640403810), Word32.box(-1817374623), Word32.box(-2130844779), Word32.box(1922457750),
		Word32.box(-1503918979), Word32.box(1412925310), Word32.box(1197962378), Word32.box(-1257441399),
		Word32.box(-350237779), Word32.box(427051182), Word32.box(170179418), Word32.box(-129025959),
		Word32.box(746937522), Word32.box(-554770511), Word32.box(-843174843), Word32.box(1070968646),
		Word32.box(1905808397), Word32.box(-2081171698), Word32.box(-1868356358), Word32.box(1657317369),
		Word32.box(-1241332974), Word32.box(1147748369), Word32.box(1463399397), Word32.box(-1521340186),
		Word32.box(-79622974), Word32.box(153784257), Word32.box(444234805), Word32.box(-401473738),
		Word32.box(1021025245), Word32.box(-827320098), Word32.box(-572462294), Word32.box(797665321),
		Word32.box(-2097792136), Word32.box(1889384571), Word32.box(1674398607), Word32.box(-1851340660),
		Word32.box(1164749927), Word32.box(-1224265884), Word32.box(-1537745776), Word32.box(1446797203),
		Word32.box(137323447), Word32.box(-96149324), Word32.box(-384560320), Word32.box(461344835),
		Word32.box(-810158936), Word32.box(1037989803), Word32.box(781091935), Word32.box(-588970148),
		Word32.box(-1834419177), Word32.box(1623424788), Word32.box(1939049696), Word32.box(-2114449437),
		Word32.box(1429367560), Word32.box(-1487280117), Word32.box(-1274471425), Word32.box(1180866812),
		Word32.box(410100952), Word32.box(-367384613), Word32.box(-112536529), Word32.box(186734380),
		Word32.box(-538233913), Word32.box(763408580), Word32.box(1053836080), Word32.box(-860110797),
		Word32.box(-1572096602), Word32.box(1344288421), Word32.box(1131464017), Word32.box(-1323612590),
		Word32.box(1708204729), Word32.box(-1749376582), Word32.box(-2065018290), Word32.box(1988219213),
		Word32.box(680717673), Word32.box(-621187478), Word32.box(-911630946), Word32.box(1002577565),
		Word32.box(-284657034), Word32.box(493091189), Word32.box(238226049), Word32.box(-61306494),
		Word32.box(-1307217207), Word32.box(1082061258), Word32.box(1395524158), Word32.box(-1589280451),
		Word32.box(1972364758), Word32.box(-2015074603), Word32.box(-1800104671), Word32.box(1725896226),
		Word32.box(952904198), Word32.box(-894981883), Word32.box(-638100751), Word32.box(731699698),
		Word32.box(-11092711), Word32.box(222117402), Word32.box(510512622), Word32.box(-335130899),
		Word32.box(-1014159676), Word32.box(837199303), Word32.box(582374963), Word32.box(-790768336),
		Word32.box(68661723), Word32.box(-159632680), Word32.box(-450051796), Word32.box(390545967),
		Word32.box(1230274059), Word32.box(-1153434360), Word32.box(-1469116676), Word32.box(1510247935),
		Word32.box(-1899042540), Word32.box(2091215383), Word32.box(1878366691), Word32.box(-1650582816),
		Word32.box(-741088853), Word32.box(565732008), Word32.box(854102364), Word32.box(-1065151905),
		Word32.box(340358836), Word32.box(-433916489), Word32.box(-177076669), Word32.box(119113024),
		Word32.box(1493875044), Word32.box(-1419691417), Word32.box(-1204696685), Word32.box(1247431312),
		Word32.box(-1634718085), Word32.box(1828433272), Word32.box(2141937292), Word32.box(-1916740209),
		Word32.box(-483350502), Word32.box(291187481), Word32.box(34330861), Word32.box(-262120466),
		Word32.box(615137029), Word32.box(-691946490), Word32.box(-980332558), Word32.box(939183345),
		Word32.box(1776939221), Word32.box(-1685949482), Word32.box(-1999470558), Word32.box(2058945313),
		Word32.box(-1368168502), Word32.box(1545135305), Word32.box(1330124605), Word32.box(-1121741762),
		Word32.box(-210866315), Word32.box(17165430), Word32.box(307568514), Word32.box(-532767615),
		Word32.box(888469610), Word32.box(-962626711), Word32.box(-707819363), Word32.box(665062302),
		Word32.box(2042050490), Word32.box(-1948470087), Word32.box(-1735637171), Word32.box(1793573966),
		Word32.box(-1104306011), Word32.box(1279665062), Word32.box(1595330642), Word32.box(-1384295599)
	};

	/**
	 * Indexed by bits 16 to 23 of each half-round value. No method of this class writes to any of
	 * the four tables, so mixBlock keeps no state between calls and the same pair of inputs always
	 * gives the same output.
	 */
	private static final Word32[] tableB = new Word32[] {
		Word32.box(0), Word32.box(329422967), Word32.box(658845934), Word32.box(887597209),
		Word32.box(1317691868), Word32.box(1562966443), Word32.box(1775194418), Word32.box(2054015301),
		Word32.box(-1659583560), Word32.box(-1900651569), Word32.box(-1169034410), Word32.box(-1443665119),
		Word32.box(-744578460), Word32.box(-1069794797), Word32.box(-186936694), Word32.box(-411497731),
		Word32.box(1069937025), Word32.box(744974838), Word32.box(411091311), Word32.box(186800408),
		Word32.box(1901039709), Word32.box(1659701290), Word32.box(1443537075), Word32.box(1168652484),
		Word32.box(-1563348423), Word32.box(-1317819826), Word32.box(-2053897513), Word32.box(-1774806368),
		Word32.box(-329559067), Word32.box(-406638), Word32.box(-887201013), Word32.box(-658703492),
		Word32.box(2139874050), Word32.box(1814657909), Word32.box(1489949676), Word32.box(1265388443),
		Word32.box(822182622), Word32.box(581114537), Word32.box(373600816), Word32.box(98970183),
		Word32.box(-492887878), Word32.box(-247613235), Word32.box(-975564716), Word32.box(-696743901),
		Word32.box(-1407893146), Word32.box(-1078470383), Word32.box(-1957662328), Word32.box(-1728910849),
		Word32.box(1078858371), Word32.box(1408010996), Word32.box(1728782957), Word32.box(1957280282),
		Word32.box(247755615), Word32.box(493284136), Word32.box(696337329), Word32.box(975428550),
		Word32.box(-581250757), Word32.box(-822589108), Word32.box(-98573867), Word32.box(-373458526),
		Word32.box(-1815039769), Word32.box(-2140002160), Word32.box(-1265270775), Word32.box(-1489561474),
		Word32.box(-15219196), Word32.box(-323658125), Word32.box(-665651478), Word32.box(-873435491),
		Word32.box(-1315067944), Word32.box(-1572913233), Word32.box(-1764190410), Word32.box(-2055598271),
		Word32.box(1644365244), Word32.box(1906417099), Word32.box(1162229074), Word32.box(1457827109),
		Word32.box(747201632), Word32.box(1059847191), Word32.box(197940366), Word32.box(409914617),
		Word32.box(-1059965051), Word32.box(-747589646), Word32.box(-409532565), Word32.box(-197812452),
		Word32.box(-1906813351), Word32.box(-1644507602), Word32.box(-1457690953), Word32.box(-1161822528),
		Word32.box(1573319741), Word32.box(1315204170), Word32.box(2055455955), Word32.box(1763794084),
		Word32.box(323786209), Word32.box(15601046), Word32.box(873047311), Word32.box(665533816),
		Word32.box(-2137250554), Word32.box(-1824604815), Word32.box(-1478945304), Word32.box(-1266971233),
		Word32.box(-837401382), Word32.box(-575349587), Word32.box(-380406732), Word32.box(-84808637),
		Word32.box(495511230), Word32.box(237665993), Word32.box(986568272), Word32.box(695160359),
		Word32.box(1392674658), Word32.box(1084235541), Word32.box(1950857100), Word32.box(1743073275),
		Word32.box(-1084631929), Word32.box(-1392816912), Word32.box(-1742936983), Word32.box(-1950450658),
		Word32.box(-237783717), Word32.box(-495899348), Word32.box(-694778443), Word32.box(-986440254),
		Word32.box(575477567), Word32.box(837783368), Word32.box(84420561), Word32.box(380288934),
		Word32.box(1825011427), Word32.box(2137386644), Word32.box(1266828813), Word32.box(1478549114),
		Word32.box(-71042311), Word32.box(-396270962), Word32.box(-595146217), Word32.box(-819703200),
		Word32.box(-1253467355), Word32.box(-1494547630), Word32.box(-1844663349), Word32.box(-2119289924),
		Word32.box(1725380929), Word32.box(1970643254), Word32.box(1100089775), Word32.box(1378914776),
		Word32.box(677206173), Word32.box(1006616810), Word32.box(253257843), Word32.box(482013188),
		Word32.box(-1006236808), Word32.box(-677080305), Word32.box(-482133098), Word32.box(-253647903),
		Word32.box(-1970509148), Word32.box(-1724976429), Word32.box(-1379313078), Word32.box(-1100234179),
		Word32.box(1494403264), Word32.box(1253068983), Word32.box(2119694382), Word32.box(1844797529),
		Word32.box(395880732), Word32.box(70922603), Word32.box(819829234), Word32.box(595526021),
		Word32.box(-2075649541), Word32.box(-1746239092), Word32.box(-1559418603), Word32.box(-1330663070),
		Word32.box(-893224921), Word32.box(-647962544), Word32.box(-309901111), Word32.box(-31076162),
		Word32.box(425515587), Word32.box(184435252), Word32.box(1041885869), Word32.box(767259354),
		Word32.box(1473690527), Word32.box(1148462056), Word32.box(1888717681), Word32.box(1664160518),
		Word32.box(-1148327814), Word32.box(-1473286131), Word32.box(-1664558956), Word32.box(-1888861981),
		Word32.box(-184055386), Word32.box(-425389615), Word32.box(-767379128), Word32.box(-1042276033),
		Word32.box(647572418), Word32.box(893105077), Word32.box(31202092), Word32.box(310281051),
		Word32.box(1746094622), Word32.box(2075251305), Word32.box(1331067632), Word32.box(1559552647),
		Word32.box(81018109), Word32.box(393651338), Word32.box(596708371), Word32.box(808686692),
		Word32.box(1247698209), Word32.box(1509737814), Word32.box(1830514127), Word32.box(2126116280),
		Word32.box(-1715404987), Word32.box(-1973262542), Word32.box(-1098526805), Word32.box(-1389930532),
		Word32.box(-682975591), Word32.box(-991426834), Word32.box(-267407753), Word32.box(-475187712),
		Word32.box(991022460), Word32.box(682841355), Word32.box(475331986), Word32.box(267806181),
		Word32.box(1973136544), Word32.box(1715025111), Word32.box(1390320718), Word32.box(1098646585),
		Word32.box(-1509617980), Word32.box(-1247308109), Word32.box(-2126496214), Word32.box(-1830640035),
		Word32.box(-393253096), Word32.box(-80873617), Word32.box(-808820746), Word32.box(-597112959),
		Word32.box(2069880831), Word32.box(1761429384), Word32.box(1545269009), Word32.box(1337489254),
		Word32.box(903200291), Word32.box(645342804), Word32.box(311463629), Word32.box(20059834),
		Word32.box(-431285177), Word32.box(-169245648), Word32.box(-1056035671), Word32.box(-760433442),
		Word32.box(-1463714405), Word32.box(-1151080980), Word32.box(-1887154827), Word32.box(-1675176702),
		Word32.box(1150955134), Word32.box(1463334409), Word32.box(1675566736), Word32.box(1887274727),
		Word32.box(168841122), Word32.box(431151061), Word32.box(760577868), Word32.box(1056433979),
		Word32.box(-644944442), Word32.box(-903055951), Word32.box(-20194008), Word32.box(-311868065),
		Word32.box(-1761309670), Word32.box(-2069490579), Word32.box(-1337869068), Word32.box(-1545395069)
	};

	/**
	 * Indexed by bits 8 to 15 of each half-round value. The pairing of byte position and table is
	 * part of the result: swapping the contents of two tables, or feeding a byte to a different
	 * table, changes every output, so values produced before such a change would no longer match.
	 */
	private static final Word32[] tableC = new Word32[] {
		Word32.box(0), Word32.box(-1522429314), Word32.box(1332695565), Word32.box(-366034829),
		Word32.box(-1629576166), Word32.box(1000289892), Word32.box(-776866281), Word32.box(1961911401),
		Word32.box(944848581), Word32.box(-1659851589), Word32.box(2000579784), Word32.box(-763363658),
		Word32.box(-1500538145), Word32.box(63834273), Word32.box(-371144494), Word32.box(1285642924),
		Word32.box(1889697162), Word32.box(-706482188), Word32.box(1070411655), Word32.box(-1702052359),
		Word32.box(-293807728), Word32.box(1262308334), Word32.box(-1592554595), Word32.box(72489443),
		Word32.box(1223902031), Word32.box(-307048143), Word32.box(127668546), Word32.box(-1562541252),
		Word32.box(-701634731), Word32.box(1936487723), Word32.box(-1723681448), Word32.box(1006839590),
		Word32.box(-515572972), Word32.box(1141205354), Word32.box(-1372870375), Word32.box(191511399),
		Word32.box(2140823310), Word32.box(-623129232), Word32.box(821366019), Word32.box(-1783324803),
		Word32.box(-652884527), Word32.box(2085902255), Word32.box(-1770350628), Word32.box(859506082),
		Word32.box(1204511179), Word32.box(-494210123), Word32.box(144978886), Word32.box(-1377459784),
		Word32.box(-1847163234), Word32.box(883365088), Word32.box(-561392493), Word32.box(2076722925),
		Word32.box(255337092), Word32.box(-1434865414), Word32.box(1079472265), Word32.box(-451484937),
		Word32.box(-1447577509), Word32.box(217459237), Word32.box(-421991850), Word32.box(1134131240),
		Word32.box(929635393), Word32.box(-1842835905), Word32.box(2013679180), Word32.box(-582493134),
		Word32.box(-949649191), Word32.box(1646531239), Word32.box(-2012556588), Word32.box(759906474),
		Word32.box(1505436867), Word32.box(-50678083), Word32.box(383022798), Word32.box(-1282022224),
		Word32.box(-13320676), Word32.box(1517628514), Word32.box(-1336153071), Word32.box(354057839),
		Word32.box(1642732038), Word32.box(-995391368), Word32.box(780486667), Word32.box(-1950033291),
		Word32.box(-1211630253), Word32.box(310800173), Word32.box(-123162786), Word32.box(1575566624),
		Word32.box(689527113), Word32.box(-1940337865), Word32.box(1719012164), Word32.box(-1019766470),
		Word32.box(-1885944938), Word32.box(718754280), Word32.box(-1057386085), Word32.box(1706558437),
		Word32.box(289957772), Word32.box(-1274415630), Word32.box(1579627905), Word32.box(-77158401),
		Word32.box(639728589), Word32.box(-2090800717), Word32.box(1766730176), Word32.box(-871384130),
		Word32.box(-1191190569), Word32.box(499010985), Word32.box(-141521446), Word32.box(1389436836),
		Word32.box(510674184), Word32.box(-1154361482), Word32.box(1360992005), Word32.box(-195132037),
		Word32.box(-2136022766), Word32.box(636449644), Word32.box(-809389281), Word32.box(1786782049),
		Word32.box(1451427399), Word32.box(-205351879), Word32.box(434918474), Word32.box(-1129462220),
		Word32.box(-933387683), Word32.box(1830563875), Word32.box(-2026704816), Word32.box(577987118),
		Word32.box(1859270786), Word32.box(-879514884), Word32.box(566061711), Word32.box(-2063795983),
		Word32.box(-267608936), Word32.box(1431113446), Word32.box(-1083978091), Word32.box(438459627),
		Word32.box(-1960347837), Word32.box(778495293), Word32.box(-1001904818), Word32.box(1628026672),
		Word32.box(368694105), Word32.box(-1330101977), Word32.box(1519812948), Word32.box(-2682070),
		Word32.box(-1284093562), Word32.box(372759544), Word32.box(-65463413), Word32.box(1498974709),
		Word32.box(766045596), Word32.box(-1997963294), Word32.box(1657257873), Word32.box(-947507729),
		Word32.box(-75167031), Word32.box(1589942455), Word32.box(-1259710268), Word32.box(296471226),
		Word32.box(1700507347), Word32.box(-1072022355), Word32.box(708115678), Word32.box(-1888129376),
		Word32.box(-1009503220), Word32.box(1721083506), Word32.box(-1933875711), Word32.box(704312447),
		Word32.box(1560973334), Word32.box(-129301912), Word32.box(308658715), Word32.box(-1222356891),
		Word32.box(1784908887), Word32.box(-819847639), Word32.box(621600346), Word32.box(-2142417884),
		Word32.box(-188929971), Word32.box(1375517235), Word32.box(-1143834048), Word32.box(513009726),
		Word32.box(1379054226), Word32.box(-143449876), Word32.box(492691615), Word32.box(-1206095135),
		Word32.box(-856942968), Word32.box(1772979446), Word32.box(-2088549243), Word32.box(650303227),
		Word32.box(448917981), Word32.box(-1082104925), Word32.box(1437508560), Word32.box(-252759634),
		Word32.box(-2078321209), Word32.box(559859641), Word32.box(-881850422), Word32.box(1848743348),
		Word32.box(579915544), Word32.box(-2016322202), Word32.box(1845468437), Word32.box(-927068309),
		Word32.box(-1135711486), Word32.box(420477308), Word32.box(-215926513), Word32.box(1449175921),
		Word32.box(1279457178), Word32.box(-385653276), Word32.box(53323159), Word32.box(-1502857239),
		Word32.box(-761506944), Word32.box(2011021822), Word32.box(-1645018739), Word32.box(951227379),
		Word32.box(1947453791), Word32.box(-783131871), Word32.box(998021970), Word32.box(-1640167124),
		Word32.box(-355635899), Word32.box(1334640443), Word32.box(-1516093624), Word32.box(14921014),
		Word32.box(1021348368), Word32.box(-1717495698), Word32.box(1938806813), Word32.box(-691123613),
		Word32.box(-1572983286), Word32.box(125811828), Word32.box(-313426937), Word32.box(1209069177),
		Word32.box(78755029), Word32.box(-1578096981), Word32.box(1272899288), Word32.box(-291539802),
		Word32.box(-1703997233), Word32.box(1060012721), Word32.box(-721403198), Word32.box(1883361468),
		Word32.box(-1392112498), Word32.box(138911472), Word32.box(-496411005), Word32.box(1193856253),
		Word32.box(869836948), Word32.box(-1768342806), Word32.box(2092432025), Word32.box(-638162713),
		Word32.box(-1789447605), Word32.box(806789173), Word32.box(-633839546), Word32.box(2138698296),
		Word32.box(193566289), Word32.box(-1362623441), Word32.box(1155974236), Word32.box(-509127134),
		Word32.box(-576425724), Word32.box(2028331898), Word32.box(-1832180983), Word32.box(931836279),
		Word32.box(1132123422), Word32.box(-432322720), Word32.box(202737427), Word32.box(-1454107283),
		Word32.box(-436908095), Word32.box(1085595071), Word32.box(-1432740404), Word32.box(266047410),
		Word32.box(2066475995), Word32.box(-563447387), Word32.box(876919254), Word32.box(-1861932120)
	};

	/**
	 * Indexed by the lowest byte (bits 0 to 7) of each half-round value. Both rounds use the same
	 * byte-to-table pairing: lowest byte to tableD, then tableC, then tableB, and the top byte to
	 * tableA.
	 */
	private static final Word32[] tableD = new Word32[] {
		Word32.box(0), Word32.box(-582636872), Word32.box(-1083759743), Word32.box(1646430521),
		Word32.box(2065838579), Word32.box(-1503159477), Word32.box(-1002106254), Word32.box(419477706),
		Word32.box(-163290138), Word32.box(721537374), Word32.box(1227047015), Word32.box(-1805194529),
		Word32.box(-1922674155), Word32.box(1344534701), Word32.box(838955412), Word32.box(-280700116),
		Word32.box(-379276995), Word32.box(874584965), Word32.box(1443074748), Word32.box(-1958332412),
		Word32.box(-1840873266), Word32.box(1325607542), Word32.box(757179215), Word32.box(-261879305),
		Word32.box(522244827), Word32.box(-1033537437), Word32.box(-1605897894), Word32.box(2097306594),
		Word32.box(1677910824), Word32.box(-1186510448), Word32.box(-614088535), Word32.box(102787601),
		Word32.box(-685435765), Word32.box(174112307), Word32.box(1749169930), Word32.box(-1257792078),
		Word32.box(-1408817800), Word32.box(1900187584), Word32.box(325060345), Word32.box(-836391871),
		Word32.box(560035693), Word32.box(-64692779), Word32.box(-1643752212), Word32.box(1128529492),
		Word32.box(1514358430), Word32.box(-2029589466), Word32.box(-450599649), Word32.box(945934247),
		Word32.box(1044489654), Word32.box(-486273266), Word32.box(-2128181705), Word32.box(1550003343),
		Word32.box(1164153925), Word32.box(-1742323971), Word32.box(-100354108), Word32.box(658578812),
		Word32.box(-939145648), Word32.box(356543720), Word32.box(2002970065), Word32.box(-1440264343),
		Word32.box(-1289226333), Word32.box(1851940123), Word32.box(205575202), Word32.box(-788169062),
		Word32.box(-1415159833), Word32.box(1994650975), Word32.box(348224614), Word32.box(-914041122),
		Word32.box(-796627436), Word32.box(230802604), Word32.box(1877167509), Word32.box(-1297684691),
		Word32.box(1575107585), Word32.box(-2136500551), Word32.box(-494592128), Word32.box(1069593912),
		Word32.box(650120690), Word32.box(-75126966), Word32.box(-1717096845), Word32.box(1155695819),
		Word32.box(1120071386), Word32.box(-1618525086), Word32.box(-39465637), Word32.box(551577571),
		Word32.box(971038505), Word32.box(-458918511), Word32.box(-2037908312), Word32.box(1539462672),
		Word32.box(-1266250436), Word32.box(1774397316), Word32.box(199339709), Word32.box(-693894139),
		Word32.box(-811287345), Word32.box(316741239), Word32.box(1891868494), Word32.box(-1383713290),
		Word32.box(2088979308), Word32.box(-1580801580), Word32.box(-1008441107), Word32.box(513917525),
		Word32.box(128023199), Word32.box(-622538713), Word32.box(-1194960610), Word32.box(1703146406),
		Word32.box(-1966659446), Word32.box(1468170802), Word32.box(899681035), Word32.box(-387604045),
		Word32.box(-236643975), Word32.box(748729281), Word32.box(1317157624), Word32.box(-1815637952),
		Word32.box(-1779959215), Word32.box(1218597097), Word32.box(713087440), Word32.box(-138054808),
		Word32.box(-289027166), Word32.box(864051482), Word32.box(1369630755), Word32.box(-1931001189),
		Word32.box(1671666103), Word32.box(-1092209905), Word32.box(-591087050), Word32.box(25235598),
		Word32.box(411150404), Word32.box(-977009924), Word32.box(-1478063163), Word32.box(2057511293),
		Word32.box(1386268991), Word32.box(-1880792185), Word32.box(-305665346), Word32.box(813842438),
		Word32.box(696449228), Word32.box(-188263820), Word32.box(-1763321011), Word32.box(1268806133),
		Word32.box(-1528517927), Word32.box(2040594529), Word32.box(461605208), Word32.box(-960093216),
		Word32.box(-540632278), Word32.box(42152338), Word32.box(1621211307), Word32.box(-1109126637),
		Word32.box(-1144752126), Word32.box(1719784122), Word32.box(77814659), Word32.box(-639176389),
		Word32.box(-1058649615), Word32.box(497279817), Word32.box(2139187824), Word32.box(-1564163896),
		Word32.box(1300241380), Word32.box(-1866092196), Word32.box(-219727771), Word32.box(799183581),
		Word32.box(916597271), Word32.box(-337149777), Word32.box(-1983575658), Word32.box(1417716526),
		Word32.box(-2054824524), Word32.box(1489008396), Word32.box(987954741), Word32.box(-408464243),
		Word32.box(-22549433), Word32.box(602031871), Word32.box(1103155142), Word32.box(-1668979330),
		Word32.box(1942077010), Word32.box(-1367075606), Word32.box(-861495853), Word32.box(300103531),
		Word32.box(149131169), Word32.box(-710531815), Word32.box(-1216041952), Word32.box(1791035032),
		Word32.box(1826712713), Word32.box(-1314601423), Word32.box(-746172664), Word32.box(247719344),
		Word32.box(398679418), Word32.box(-897124414), Word32.box(-1465614597), Word32.box(1977734211),
		Word32.box(-1700458641), Word32.box(1205904855), Word32.box(633482478), Word32.box(-125335978),
		Word32.box(-511230308), Word32.box(1019384868), Word32.box(1591745821), Word32.box(-2086291547),
		Word32.box(-117008680), Word32.box(608386144), Word32.box(1180808537), Word32.box(-1692131359),
		Word32.box(-2111527125), Word32.box(1600195987), Word32.box(1027835050), Word32.box(-536465902),
		Word32.box(256046398), Word32.box(-771268730), Word32.box(-1339697473), Word32.box(1835039751),
		Word32.box(1952498893), Word32.box(-1457164683), Word32.box(-888674484), Word32.box(373444084),
		Word32.box(274868197), Word32.box(-853045923), Word32.box(-1358625692), Word32.box(1916841692),
		Word32.box(1799362070), Word32.box(-1241138002), Word32.box(-735627881), Word32.box(157458223),
		Word32.box(-433699837), Word32.box(996404923), Word32.box(1497458562), Word32.box(-2080060102),
		Word32.box(-1660652048), Word32.box(1078058824), Word32.box(576935537), Word32.box(-14222135),
		Word32.box(774079059), Word32.box(-211408661), Word32.box(-1857773102), Word32.box(1275136874),
		Word32.box(1426174880), Word32.box(-2008803048), Word32.box(-362377183), Word32.box(925055641),
		Word32.box(-664280651), Word32.box(86133517), Word32.box(1728102964), Word32.box(-1169856372),
		Word32.box(-1555705786), Word32.box(2113960702), Word32.box(472052679), Word32.box(-1050191489),
		Word32.box(-951635090), Word32.box(436378070), Word32.box(2015367407), Word32.box(-1520059817),
		Word32.box(-1134230883), Word32.box(1629530149), Word32.box(50471196), Word32.box(-565736540),
		Word32.box(822300808), Word32.box(-330892752), Word32.box(-1906019575), Word32.box(1394727345),
		Word32.box(1243701627), Word32.box(-1755001917), Word32.box(-179944710), Word32.box(671344706)
	};

	/**
	 * Mixes the key block into the message block using the four tables.
	 * @param msgBlock Running value; only its lower 32 bits are used
	 * @param keyBlock 64-bit block, consumed lower half first
	 * @return 32-bit result in the lower half of a long
	 */
	public static final long mixBlock(long msgBlock, long keyBlock)
	{
		// Combine with the lower half of the key block
		int halfSum = Word32.raw((int) Unsigned.raw(msgBlock ^ Unsigned.raw(keyBlock & 0xffffffffL)));
		// Apply map as tables
		int mixed = tableD[halfSum & 0xFF].intValue();
		// The (int) cast above drops the upper 32 bits of msgBlock, so only its lower half ever
		// reaches the tables. For example, a halfSum of 0x12345678 selects tableD[0x78],
		// tableC[0x56], tableB[0x34] and tableA[0x12], and the four entries are XORed together.
		// The & 0xFF masks are needed for the three lower bytes because the shifts leave the
		// higher bytes in place.
		mixed = Word32.raw(mixed ^ tableC[Word32.raw(halfSum >>> 8) & 0xFF].intValue());
		// XOR is commutative and associative, so the four lookups within a round can be combined
		// in any order or grouping. The second round groups them differently and still follows the
		// same rule. Only which byte selects from which table matters.
		mixed = Word32.raw(mixed ^ tableB[Word32.raw(halfSum >>> 16) & 0xFF].intValue());
		// The top-byte lookup has no & 0xFF mask and relies on the unsigned shift by 24 leaving a
		// value from 0 to 255. A signed shift (>>) would give a negative index for any halfSum
		// with the top bit set. The & 0xffffffffL mask keeps lowerResult between 0 and 4294967295,
		// so its upper 32 bits are zero. The second round therefore sees only the 32-bit output of
		// this round and nothing else carried over from msgBlock.
		long lowerResult = Unsigned.raw(Word32.raw(tableA[Word32.raw(halfSum >>> 24)].intValue() ^ mixed) & 0xffffffffL);
		// Combine with the upper half of the key block
		halfSum = Word32.raw((int) Unsigned.raw(Unsigned.raw(Unsigned.raw(keyBlock >>> 32) & 0xffffffffL) ^ lowerResult));
		// Apply map as tables
		mixed = Word32.raw(Word32.raw(tableD[halfSum & 0xFF].intValue()
				^ tableC[Word32.raw(halfSum >>> 8) & 0xFF].intValue())
				^ tableB[Word32.raw(halfSum >>> 16) & 0xFF].intValue());
		// The second round starts from the first round's output, so the two rounds cannot be
		// swapped or run independently. Exchanging the lower and upper halves of keyBlock gives a
		// different result. The & 0xffffffffL mask returns the 32-bit value as a non-negative
		// long: an int of -1 comes back as 4294967295, not -1, so the upper 32 bits of the return
		// value are always zero.
		return Unsigned.raw(Word32.raw(tableA[Word32.raw(halfSum >>> 24)].intValue() ^ mixed) & 0xffffffffL);
	}

}
