/*
 * Folds a 64-bit key block into a 32-bit running value through two identical lookup rounds. Each
 * round XORs one half of the key into the value, splits the 32-bit sum into four bytes, and XORs
 * together one entry picked by each byte from that byte position's own 256-entry table. The lower
 * key half goes in first, and the output of that round is the input of the second, so the upper
 * half is always applied to already mixed bits. The only shared state is the four constant tables,
 * which the shown code reads but never writes, so calls need no particular order.
 */
package crypto;

/**
 * Table-driven mixing of a 64-bit block with a 64-bit key block.  Each
 * 32-bit word is split into bytes, and every byte selects an entry from one
 * of four 256-entry tables; the selected entries are combined with XOR.
 */
public abstract class TableCipher {
	
	/**
	 * Serves the top byte (bits 24 to 31) of each round's 32-bit sum. The unsigned shift by 24
	 * already yields an index from 0 to 255, so lookups here use no mask. Like the other three
	 * tables, entry 0 holds zero, so a zero top byte adds nothing to the XOR. Entries are boxed
	 * Integers and are unboxed with intValue on every lookup. The array must keep exactly 256
	 * entries: with fewer, a high byte would throw ArrayIndexOutOfBoundsException, and any extra
	 * entries could never be reached.
	 */
	private static final Integer[] tableA = new Integer[] {
		Integer.valueOf(0), Integer.valueOf(-227835133), Integer.valueOf(-516198153), Integer.valueOf(324072436),
		Integer.valueOf(-946170081), Integer.valueOf(904991772), Integer.valueOf(648144872), Integer.valueOf(-724933397),
		Integer.valueOf(-1965467441), Integer.valueOf(2024987596), Integer.valueOf(1809983544), Integer.valueOf(-1719030981),
		Integer.valueOf(1296289744), Integer.valueOf(-1087877933), Integer.valueOf(-1401372889), Integer.valueOf(1578318884),
		Integer.valueOf(274646895), Integer.valueOf(-499825556), Integer.valueOf(-244992104), Integer.valueOf(51262619),
		Integer.valueOf(-675000208), Integer.valueOf(632279923), Integer.valueOf(922689671), Integer.valueOf(-996891772),
		Integer.valueOf(-1702387808), Integer.valueOf(1760304291), Integer.valueOf(2075979607), Integer.valueOf(-1982370732),
		Integer.valueOf(1562183871), Integer.valueOf(-1351185476), Integer.valueOf(-1138329528), Integer.valueOf(1313733451),
		Integer.valueOf(549293790), Integer.valueOf(-757723683), Integer.valueOf(-1048117719), Integer.valueOf(871202090),
		Integer.valueOf(-416867903), Integer.valueOf(357341890), Integer.valueOf(102525238), Integer.valueOf(-193467851),
		Integer.valueOf(-1436232175), Integer.valueOf(1477399826), Integer.valueOf(1264559846), Integer.valueOf(-1187764763),
		Integer.valueOf(1845379342), Integer.valueOf(-1617575411), Integer.valueOf(-1933233671), Integer.valueOf(2125378298),
		Integer.valueOf(820201905), Integer.valueOf(-1031222606), Integer.valueOf(-774358714), Integer.valueOf(598981189),
		Integer.valueOf(-143008082), Integer.valueOf(85089709), Integer.valueOf(373468761), Integer.valueOf(-467063462),
		Integer.valueOf(-1170599554), Integer.valueOf(1213305469), Integer.valueOf(1526817161), Integer.valueOf(-1452612982),
		Integer.valueOf(2107672161), Integer.valueOf(-1882520222), Integer.valueOf(-1667500394), Integer.valueOf(1861252501),
		Integer.valueOf(1098587580), Integer.valueOf(-1290756417), Integer.valueOf(-1606390453), Integer.valueOf(1378610760),
		Integer.valueOf(-2032039261), Integer.valueOf(1955203488), Integer.valueOf(1742404180), Integer.valueOf(-1783531177),
		Integer.valueOf(-878557837), Integer.valueOf(969524848), Integer.valueOf(714683780), Integer.valueOf(-655182201),
		Integer.valueOf(205050476), Integer.valueOf(-28094097), Integer.valueOf(-318528869), Integer.valueOf(526918040),
		Integer.valueOf(1361435347), Integer.valueOf(-1555146288), Integer.valueOf(-1340167644), Integer.valueOf(1114974503),
		Integer.valueOf(-1765847604), Integer.valueOf(1691668175), Integer.valueOf(2005155131), Integer.valueOf(-2047885768),
		Integer.valueOf(-604208612), Integer.valueOf(697762079), Integer.valueOf(986182379), Integer.valueOf(-928222744),
		Integer.valueOf(476452099), Integer.valueOf(-301099520), Integer.valueOf(-44210700), Integer.valueOf(255256311),
		Integer.valueOf(1640403810), Integer.valueOf(-1817374623), Integer.valueOf(-2130844779), Integer.valueOf(1922457750),
		Integer.valueOf(-1503918979), Integer.valueOf(1412925310), Integer.valueOf(1197962378), Integer.valueOf(-1257441399),
		Integer.valueOf(-350237779), Integer.valueOf(427051182), Integer.valueOf(170179418), Integer.valueOf(-129025959),
		Integer.valueOf(746937522), Integer.valueOf(-554770511), Integer.valueOf(-843174843), Integer.valueOf(1070968646),
		Integer.valueOf(1905808397), Integer.valueOf(-2081171698), Integer.valueOf(-1868356358), Integer.valueOf(1657317369),
		Integer.valueOf(-1241332974), Integer.valueOf(1147748369), Integer.valueOf(1463399397), Integer.valueOf(-1521340186),
		Integer.valueOf(-79622974), Integer.valueOf(153784257), Integer.valueOf(444234805), Integer.valueOf(-401473738),
		Integer.valueOf(1021025245), Integer.valueOf(-827320098), Integer.valueOf(-572462294), Integer.valueOf(797665321),
		Integer.valueOf(-2097792136), Integer.valueOf(1889384571), Integer.valueOf(1674398607), Integer.valueOf(-1851340660),
		Integer.valueOf(1164749927), Integer.valueOf(-1224265884), Integer.valueOf(-1537745776), Integer.valueOf(1446797203),
		Integer.valueOf(137323447), Integer.valueOf(-96149324), Integer.valueOf(-384560320), Integer.valueOf(461344835),
		Integer.valueOf(-810158936), Integer.valueOf(1037989803), Integer.valueOf(781091935), Integer.valueOf(-588970148),
		Integer.valueOf(-1834419177), Integer.valueOf(1623424788), Integer.valueOf(1939049696), Integer.valueOf(-2114449437),
		Integer.valueOf(1429367560), Integer.valueOf(-1487280117), Integer.valueOf(-1274471425), Integer.valueOf(1180866812),
		Integer.valueOf(410100952), Integer.valueOf(-367384613), Integer.valueOf(-112536529), Integer.valueOf(186734380),
		Integer.valueOf(-538233913), Integer.valueOf(763408580), Integer.valueOf(1053836080), Integer.valueOf(-860110797),
		Integer.valueOf(-1572096602), Integer.valueOf(1344288421), Integer.valueOf(1131464017), Integer.valueOf(-1323612590),
		Integer.valueOf(1708204729), Integer.valueOf(-1749376582), Integer.valueOf(-2065018290), Integer.valueOf(1988219213),
		Integer.valueOf(680717673), Integer.valueOf(-621187478), Integer.valueOf(-911630946), Integer.valueOf(1002577565),
		Integer.valueOf(-284657034), Integer.valueOf(493091189), Integer.valueOf(238226049), Integer.valueOf(-61306494),
		Integer.valueOf(-1307217207), Integer.valueOf(1082061258), Integer.valueOf(1395524158), Integer.valueOf(-1589280451),
		Integer.valueOf(1972364758), Integer.valueOf(-2015074603), Integer.valueOf(-1800104671), Integer.valueOf(1725896226),
		Integer.valueOf(952904198), Integer.valueOf(-894981883), Integer.valueOf(-638100751), Integer.valueOf(731699698),
		Integer.valueOf(-11092711), Integer.valueOf(222117402), Integer.valueOf(510512622), Integer.valueOf(-335130899),
		Integer.valueOf(-1014159676), Integer.valueOf(837199303), Integer.valueOf(582374963), Integer.valueOf(-790768336),
		Integer.valueOf(68661723), Integer.valueOf(-159632680), Integer.valueOf(-450051796), Integer.valueOf(390545967),
		Integer.valueOf(1230274059), Integer.valueOf(-1153434360), Integer.valueOf(-1469116676), Integer.valueOf(1510247935),
		Integer.valueOf(-1899042540), Integer.valueOf(2091215383), Integer.valueOf(1878366691), Integer.valueOf(-1650582816),
		Integer.valueOf(-741088853), Integer.valueOf(565732008), Integer.valueOf(854102364), Integer.valueOf(-1065151905),
		Integer.valueOf(340358836), Integer.valueOf(-433916489), Integer.valueOf(-177076669), Integer.valueOf(119113024),
		Integer.valueOf(1493875044), Integer.valueOf(-1419691417), Integer.valueOf(-1204696685), Integer.valueOf(1247431312),
		Integer.valueOf(-1634718085), Integer.valueOf(1828433272), Integer.valueOf(2141937292), Integer.valueOf(-1916740209),
		Integer.valueOf(-483350502), Integer.valueOf(291187481), Integer.valueOf(34330861), Integer.valueOf(-262120466),
		Integer.valueOf(615137029), Integer.valueOf(-691946490), Integer.valueOf(-980332558), Integer.valueOf(939183345),
		Integer.valueOf(1776939221), Integer.valueOf(-1685949482), Integer.valueOf(-1999470558), Integer.valueOf(2058945313),
		Integer.valueOf(-1368168502), Integer.valueOf(1545135305), Integer.valueOf(1330124605), Integer.valueOf(-1121741762),
		Integer.valueOf(-210866315), Integer.valueOf(17165430), Integer.valueOf(307568514), Integer.valueOf(-532767615),
		Integer.valueOf(888469610), Integer.valueOf(-962626711), Integer.valueOf(-707819363), Integer.valueOf(665062302),
		Integer.valueOf(2042050490), Integer.valueOf(-1948470087), Integer.valueOf(-1735637171), Integer.valueOf(1793573966),
		Integer.valueOf(-1104306011), Integer.valueOf(1279665062), Integer.valueOf(1595330642), Integer.valueOf(-1384295599)
	};

	/**
	 * Serves bits 16 to 23 of each round's sum, selected by shifting right 16 and masking with
	 * 0xFF. Without the mask the top byte would stay in the index, which could then reach 65535
	 * and run past the 256 entries. For a sum of 0x12345678 the index is 0x34, or 52. The four
	 * entries are combined with XOR, so their order does not matter. What does matter is which
	 * table is paired with which byte position: swapping this table with another would change
	 * nearly every result.
	 */
	private static final Integer[] tableB = new Integer[] {
		Integer.valueOf(0), Integer.valueOf(329422967), Integer.valueOf(658845934), Integer.valueOf(887597209),
		Integer.valueOf(1317691868), Integer.valueOf(1562966443), Integer.valueOf(1775194418), Integer.valueOf(2054015301),
		Integer.valueOf(-1659583560), Integer.valueOf(-1900651569), Integer.valueOf(-1169034410), Integer.valueOf(-1443665119),
		Integer.valueOf(-744578460), Integer.valueOf(-1069794797), Integer.valueOf(-186936694), Integer.valueOf(-411497731),
		Integer.valueOf(1069937025), Integer.valueOf(744974838), Integer.valueOf(411091311), Integer.valueOf(186800408),
		Integer.valueOf(1901039709), Integer.valueOf(1659701290), Integer.valueOf(1443537075), Integer.valueOf(1168652484),
		Integer.valueOf(-1563348423), Integer.valueOf(-1317819826), Integer.valueOf(-2053897513), Integer.valueOf(-1774806368),
		Integer.valueOf(-329559067), Integer.valueOf(-406638), Integer.valueOf(-887201013), Integer.valueOf(-658703492),
		Integer.valueOf(2139874050), Integer.valueOf(1814657909), Integer.valueOf(1489949676), Integer.valueOf(1265388443),
		Integer.valueOf(822182622), Integer.valueOf(581114537), Integer.valueOf(373600816), Integer.valueOf(98970183),
		Integer.valueOf(-492887878), Integer.valueOf(-247613235), Integer.valueOf(-975564716), Integer.valueOf(-696743901),
		Integer.valueOf(-1407893146), Integer.valueOf(-1078470383), Integer.valueOf(-1957662328), Integer.valueOf(-1728910849),
		Integer.valueOf(1078858371), Integer.valueOf(1408010996), Integer.valueOf(1728782957), Integer.valueOf(1957280282),
		Integer.valueOf(247755615), Integer.valueOf(493284136), Integer.valueOf(696337329), Integer.valueOf(975428550),
		Integer.valueOf(-581250757), Integer.valueOf(-822589108), Integer.valueOf(-98573867), Integer.valueOf(-373458526),
		Integer.valueOf(-1815039769), Integer.valueOf(-2140002160), Integer.valueOf(-1265270775), Integer.valueOf(-1489561474),
		Integer.valueOf(-15219196), Integer.valueOf(-323658125), Integer.valueOf(-665651478), Integer.valueOf(-873435491),
		Integer.valueOf(-1315067944), Integer.valueOf(-1572913233), Integer.valueOf(-1764190410), Integer.valueOf(-2055598271),
		Integer.valueOf(1644365244), Integer.valueOf(1906417099), Integer.valueOf(1162229074), Integer.valueOf(1457827109),
		Integer.valueOf(747201632), Integer.valueOf(1059847191), Integer.valueOf(197940366), Integer.valueOf(409914617),
		Integer.valueOf(-1059965051), Integer.valueOf(-747589646), Integer.valueOf(-409532565), Integer.valueOf(-197812452),
		Integer.valueOf(-1906813351), Integer.valueOf(-1644507602), Integer.valueOf(-1457690953), Integer.valueOf(-1161822528),
		Integer.valueOf(1573319741), Integer.valueOf(1315204170), Integer.valueOf(2055455955), Integer.valueOf(1763794084),
		Integer.valueOf(323786209), Integer.valueOf(15601046), Integer.valueOf(873047311), Integer.valueOf(665533816),
		Integer.valueOf(-2137250554), Integer.valueOf(-1824604815), Integer.valueOf(-1478945304), Integer.valueOf(-1266971233),
		Integer.valueOf(-837401382), Integer.valueOf(-575349587), Integer.valueOf(-380406732), Integer.valueOf(-84808637),
		Integer.valueOf(495511230), Integer.valueOf(237665993), Integer.valueOf(986568272), Integer.valueOf(695160359),
		Integer.valueOf(1392674658), Integer.valueOf(1084235541), Integer.valueOf(1950857100), Integer.valueOf(1743073275),
		Integer.valueOf(-1084631929), Integer.valueOf(-1392816912), Integer.valueOf(-1742936983), Integer.valueOf(-1950450658),
		Integer.valueOf(-237783717), Integer.valueOf(-495899348), Integer.valueOf(-694778443), Integer.valueOf(-986440254),
		Integer.valueOf(575477567), Integer.valueOf(837783368), Integer.valueOf(84420561), Integer.valueOf(380288934),
		Integer.valueOf(1825011427), Integer.valueOf(2137386644), Integer.valueOf(1266828813), Integer.valueOf(1478549114),
		Integer.valueOf(-71042311), Integer.valueOf(-396270962), Integer.valueOf(-595146217), Integer.valueOf(-819703200),
		Integer.valueOf(-1253467355), Integer.valueOf(-1494547630), Integer.valueOf(-1844663349), Integer.valueOf(-2119289924),
		Integer.valueOf(1725380929), Integer.valueOf(1970643254), Integer.valueOf(1100089775), Integer.valueOf(1378914776),
		Integer.valueOf(677206173), Integer.valueOf(1006616810), Integer.valueOf(253257843), Integer.valueOf(482013188),
		Integer.valueOf(-1006236808), Integer.valueOf(-677080305), Integer.valueOf(-482133098), Integer.valueOf(-253647903),
		Integer.valueOf(-1970509148), Integer.valueOf(-1724976429), Integer.valueOf(-1379313078), Integer.valueOf(-1100234179),
		Integer.valueOf(1494403264), Integer.valueOf(1253068983), Integer.valueOf(2119694382), Integer.valueOf(1844797529),
		Integer.valueOf(395880732), Integer.valueOf(70922603), Integer.valueOf(819829234), Integer.valueOf(595526021),
		Integer.valueOf(-2075649541), Integer.valueOf(-1746239092), Integer.valueOf(-1559418603), Integer.valueOf(-1330663070),
		Integer.valueOf(-893224921), Integer.valueOf(-647962544), Integer.valueOf(-309901111), Integer.valueOf(-31076162),
		Integer.valueOf(425515587), Integer.valueOf(184435252), Integer.valueOf(1041885869), Integer.valueOf(767259354),
		Integer.valueOf(1473690527), Integer.valueOf(1148462056), Integer.valueOf(1888717681), Integer.valueOf(1664160518),
		Integer.valueOf(-1148327814), Integer.valueOf(-1473286131), Integer.valueOf(-1664558956), Integer.valueOf(-1888861981),
		Integer.valueOf(-184055386), Integer.valueOf(-425389615), Integer.valueOf(-767379128), Integer.valueOf(-1042276033),
		Integer.valueOf(647572418), Integer.valueOf(893105077), Integer.valueOf(31202092), Integer.valueOf(310281051),
		Integer.valueOf(1746094622), Integer.valueOf(2075251305), Integer.valueOf(1331067632), Integer.valueOf(1559552647),
		Integer.valueOf(81018109), Integer.valueOf(393651338), Integer.valueOf(596708371), Integer.valueOf(808686692),
		Integer.valueOf(1247698209), Integer.valueOf(1509737814), Integer.valueOf(1830514127), Integer.valueOf(2126116280),
		Integer.valueOf(-1715404987), Integer.valueOf(-1973262542), Integer.valueOf(-1098526805), Integer.valueOf(-1389930532),
		Integer.valueOf(-682975591), Integer.valueOf(-991426834), Integer.valueOf(-267407753), Integer.valueOf(-475187712),
		Integer.valueOf(991022460), Integer.valueOf(682841355), Integer.valueOf(475331986), Integer.valueOf(267806181),
		Integer.valueOf(1973136544), Integer.valueOf(1715025111), Integer.valueOf(1390320718), Integer.valueOf(1098646585),
		Integer.valueOf(-1509617980), Integer.valueOf(-1247308109), Integer.valueOf(-2126496214), Integer.valueOf(-1830640035),
		Integer.valueOf(-393253096), Integer.valueOf(-80873617), Integer.valueOf(-808820746), Integer.valueOf(-597112959),
		Integer.valueOf(2069880831), Integer.valueOf(1761429384), Integer.valueOf(1545269009), Integer.valueOf(1337489254),
		Integer.valueOf(903200291), Integer.valueOf(645342804), Integer.valueOf(311463629), Integer.valueOf(20059834),
		Integer.valueOf(-431285177), Integer.valueOf(-169245648), Integer.valueOf(-1056035671), Integer.valueOf(-760433442),
		Integer.valueOf(-1463714405), Integer.valueOf(-1151080980), Integer.valueOf(-1887154827), Integer.valueOf(-1675176702),
		Integer.valueOf(1150955134), Integer.valueOf(1463334409), Integer.valueOf(1675566736), Integer.valueOf(1887274727),
		Integer.valueOf(168841122), Integer.valueOf(431151061), Integer.valueOf(760577868), Integer.valueOf(1056433979),
		Integer.valueOf(-644944442), Integer.valueOf(-903055951), Integer.valueOf(-20194008), Integer.valueOf(-311868065),
		Integer.valueOf(-1761309670), Integer.valueOf(-2069490579), Integer.valueOf(-1337869068), Integer.valueOf(-1545395069)
	};

	/**
	 * Serves bits 8 to 15 of each round's sum, selected by shifting right 8 and masking with 0xFF.
	 * For a sum of 0x12345678 the index is 0x56, or 86. The mask also covers a negative sum, whose
	 * set top bit would otherwise end up in the index. Many entries are negative ints, which only
	 * means their bit 31 is set. XOR works on raw bits either way, and the final mask with
	 * 0xffffffffL turns the combined value into an unsigned 32-bit quantity.
	 */
	private static final Integer[] tableC = new Integer[] {
		Integer.valueOf(0), Integer.valueOf(-1522429314), Integer.valueOf(1332695565), Integer.valueOf(-366034829),
		Integer.valueOf(-1629576166), Integer.valueOf(1000289892), Integer.valueOf(-776866281), Integer.valueOf(1961911401),
		Integer.valueOf(944848581), Integer.valueOf(-1659851589), Integer.valueOf(2000579784), Integer.valueOf(-763363658),
		Integer.valueOf(-1500538145), Integer.valueOf(63834273), Integer.valueOf(-371144494), Integer.valueOf(1285642924),
		Integer.valueOf(1889697162), Integer.valueOf(-706482188), Integer.valueOf(1070411655), Integer.valueOf(-1702052359),
		Integer.valueOf(-293807728), Integer.valueOf(1262308334), Integer.valueOf(-1592554595), Integer.valueOf(72489443),
		Integer.valueOf(1223902031), Integer.valueOf(-307048143), Integer.valueOf(127668546), Integer.valueOf(-1562541252),
		Integer.valueOf(-701634731), Integer.valueOf(1936487723), Integer.valueOf(-1723681448), Integer.valueOf(1006839590),
		Integer.valueOf(-515572972), Integer.valueOf(1141205354), Integer.valueOf(-1372870375), Integer.valueOf(191511399),
		Integer.valueOf(2140823310), Integer.valueOf(-623129232), Integer.valueOf(821366019), Integer.valueOf(-1783324803),
		Integer.valueOf(-652884527), Integer.valueOf(2085902255), Integer.valueOf(-1770350628), Integer.valueOf(859506082),
		Integer.valueOf(1204511179), Integer.valueOf(-494210123), Integer.valueOf(144978886), Integer.valueOf(-1377459784),
		Integer.valueOf(-1847163234), Integer.valueOf(883365088), Integer.valueOf(-561392493), Integer.valueOf(2076722925),
		Integer.valueOf(255337092), Integer.valueOf(-1434865414), Integer.valueOf(1079472265), Integer.valueOf(-451484937),
		Integer.valueOf(-1447577509), Integer.valueOf(217459237), Integer.valueOf(-421991850), Integer.valueOf(1134131240),
		Integer.valueOf(929635393), Integer.valueOf(-1842835905), Integer.valueOf(2013679180), Integer.valueOf(-582493134),
		Integer.valueOf(-949649191), Integer.valueOf(1646531239), Integer.valueOf(-2012556588), Integer.valueOf(759906474),
		Integer.valueOf(1505436867), Integer.valueOf(-50678083), Integer.valueOf(383022798), Integer.valueOf(-1282022224),
		Integer.valueOf(-13320676), Integer.valueOf(1517628514), Integer.valueOf(-1336153071), Integer.valueOf(354057839),
		Integer.valueOf(1642732038), Integer.valueOf(-995391368), Integer.valueOf(780486667), Integer.valueOf(-1950033291),
		Integer.valueOf(-1211630253), Integer.valueOf(310800173), Integer.valueOf(-123162786), Integer.valueOf(1575566624),
		Integer.valueOf(689527113), Integer.valueOf(-1940337865), Integer.valueOf(1719012164), Integer.valueOf(-1019766470),
		Integer.valueOf(-1885944938), Integer.valueOf(718754280), Integer.valueOf(-1057386085), Integer.valueOf(1706558437),
		Integer.valueOf(289957772), Integer.valueOf(-1274415630), Integer.valueOf(1579627905), Integer.valueOf(-77158401),
		Integer.valueOf(639728589), Integer.valueOf(-2090800717), Integer.valueOf(1766730176), Integer.valueOf(-871384130),
		Integer.valueOf(-1191190569), Integer.valueOf(499010985), Integer.valueOf(-141521446), Integer.valueOf(1389436836),
		Integer.valueOf(510674184), Integer.valueOf(-1154361482), Integer.valueOf(1360992005), Integer.valueOf(-195132037),
		Integer.valueOf(-2136022766), Integer.valueOf(636449644), Integer.valueOf(-809389281), Integer.valueOf(1786782049),
		Integer.valueOf(1451427399), Integer.valueOf(-205351879), Integer.valueOf(434918474), Integer.valueOf(-1129462220),
		Integer.valueOf(-933387683), Integer.valueOf(1830563875), Integer.valueOf(-2026704816), Integer.valueOf(577987118),
		Integer.valueOf(1859270786), Integer.valueOf(-879514884), Integer.valueOf(566061711), Integer.valueOf(-2063795983),
		Integer.valueOf(-267608936), Integer.valueOf(1431113446), Integer.valueOf(-1083978091), Integer.valueOf(438459627),
		Integer.valueOf(-1960347837), Integer.valueOf(778495293), Integer.valueOf(-1001904818), Integer.valueOf(1628026672),
		Integer.valueOf(368694105), Integer.valueOf(-1330101977), Integer.valueOf(1519812948), Integer.valueOf(-2682070),
		Integer.valueOf(-1284093562), Integer.valueOf(372759544), Integer.valueOf(-65463413), Integer.valueOf(1498974709),
		Integer.valueOf(766045596), Integer.valueOf(-1997963294), Integer.valueOf(1657257873), Integer.valueOf(-947507729),
		Integer.valueOf(-75167031), Integer.valueOf(1589942455), Integer.valueOf(-1259710268), Integer.valueOf(296471226),
		Integer.valueOf(1700507347), Integer.valueOf(-1072022355), Integer.valueOf(708115678), Integer.valueOf(-1888129376),
		Integer.valueOf(-1009503220), Integer.valueOf(1721083506), Integer.valueOf(-1933875711), Integer.valueOf(704312447),
		Integer.valueOf(1560973334), Integer.valueOf(-129301912), Integer.valueOf(308658715), Integer.valueOf(-1222356891),
		Integer.valueOf(1784908887), Integer.valueOf(-819847639), Integer.valueOf(621600346), Integer.valueOf(-2142417884),
		Integer.valueOf(-188929971), Integer.valueOf(1375517235), Integer.valueOf(-1143834048), Integer.valueOf(513009726),
		Integer.valueOf(1379054226), Integer.valueOf(-143449876), Integer.valueOf(492691615), Integer.valueOf(-1206095135),
		Integer.valueOf(-856942968), Integer.valueOf(1772979446), Integer.valueOf(-2088549243), Integer.valueOf(650303227),
		Integer.valueOf(448917981), Integer.valueOf(-1082104925), Integer.valueOf(1437508560), Integer.valueOf(-252759634),
		Integer.valueOf(-2078321209), Integer.valueOf(559859641), Integer.valueOf(-881850422), Integer.valueOf(1848743348),
		Integer.valueOf(579915544), Integer.valueOf(-2016322202), Integer.valueOf(1845468437), Integer.valueOf(-927068309),
		Integer.valueOf(-1135711486), Integer.valueOf(420477308), Integer.valueOf(-215926513), Integer.valueOf(1449175921),
		Integer.valueOf(1279457178), Integer.valueOf(-385653276), Integer.valueOf(53323159), Integer.valueOf(-1502857239),
		Integer.valueOf(-761506944), Integer.valueOf(2011021822), Integer.valueOf(-1645018739), Integer.valueOf(951227379),
		Integer.valueOf(1947453791), Integer.valueOf(-783131871), Integer.valueOf(998021970), Integer.valueOf(-1640167124),
		Integer.valueOf(-355635899), Integer.valueOf(1334640443), Integer.valueOf(-1516093624), Integer.valueOf(14921014),
		Integer.valueOf(1021348368), Integer.valueOf(-1717495698), Integer.valueOf(1938806813), Integer.valueOf(-691123613),
		Integer.valueOf(-1572983286), Integer.valueOf(125811828), Integer.valueOf(-313426937), Integer.valueOf(1209069177),
		Integer.valueOf(78755029), Integer.valueOf(-1578096981), Integer.valueOf(1272899288), Integer.valueOf(-291539802),
		Integer.valueOf(-1703997233), Integer.valueOf(1060012721), Integer.valueOf(-721403198), Integer.valueOf(1883361468),
		Integer.valueOf(-1392112498), Integer.valueOf(138911472), Integer.valueOf(-496411005), Integer.valueOf(1193856253),
		Integer.valueOf(869836948), Integer.valueOf(-1768342806), Integer.valueOf(2092432025), Integer.valueOf(-638162713),
		Integer.valueOf(-1789447605), Integer.valueOf(806789173), Integer.valueOf(-633839546), Integer.valueOf(2138698296),
		Integer.valueOf(193566289), Integer.valueOf(-1362623441), Integer.valueOf(1155974236), Integer.valueOf(-509127134),
		Integer.valueOf(-576425724), Integer.valueOf(2028331898), Integer.valueOf(-1832180983), Integer.valueOf(931836279),
		Integer.valueOf(1132123422), Integer.valueOf(-432322720), Integer.valueOf(202737427), Integer.valueOf(-1454107283),
		Integer.valueOf(-436908095), Integer.valueOf(1085595071), Integer.valueOf(-1432740404), Integer.valueOf(266047410),
		Integer.valueOf(2066475995), Integer.valueOf(-563447387), Integer.valueOf(876919254), Integer.valueOf(-1861932120)
	};

	/**
	 * Serves the lowest byte of each round's sum, selected by masking with 0xFF, which gives 0x78,
	 * or 120, for a sum of 0x12345678. In both rounds the lookup from this table seeds the running
	 * XOR, and the other three entries are folded into it. Because XOR is its own inverse, two
	 * bytes that pick the same entry cancel only if they do so from the same table. A difference
	 * in any single byte therefore changes at least that byte's contribution.
	 */
	private static final Integer[] tableD = new Integer[] {
		Integer.valueOf(0), Integer.valueOf(-582636872), Integer.valueOf(-1083759743), Integer.valueOf(1646430521),
		Integer.valueOf(2065838579), Integer.valueOf(-1503159477), Integer.valueOf(-1002106254), Integer.valueOf(419477706),
		Integer.valueOf(-163290138), Integer.valueOf(721537374), Integer.valueOf(1227047015), Integer.valueOf(-1805194529),
		Integer.valueOf(-1922674155), Integer.valueOf(1344534701), Integer.valueOf(838955412), Integer.valueOf(-280700116),
		Integer.valueOf(-379276995), Integer.valueOf(874584965), Integer.valueOf(1443074748), Integer.valueOf(-1958332412),
		Integer.valueOf(-1840873266), Integer.valueOf(1325607542), Integer.valueOf(757179215), Integer.valueOf(-261879305),
		Integer.valueOf(522244827), Integer.valueOf(-1033537437), Integer.valueOf(-1605897894), Integer.valueOf(2097306594),
		Integer.valueOf(1677910824), Integer.valueOf(-1186510448), Integer.valueOf(-614088535), Integer.valueOf(102787601),
		Integer.valueOf(-685435765), Integer.valueOf(174112307), Integer.valueOf(1749169930), Integer.valueOf(-1257792078),
		Integer.valueOf(-1408817800), Integer.valueOf(1900187584), Integer.valueOf(325060345), Integer.valueOf(-836391871),
		Integer.valueOf(560035693), Integer.valueOf(-64692779), Integer.valueOf(-1643752212), Integer.valueOf(1128529492),
		Integer.valueOf(1514358430), Integer.valueOf(-2029589466), Integer.valueOf(-450599649), Integer.valueOf(945934247),
		Integer.valueOf(1044489654), Integer.valueOf(-486273266), Integer.valueOf(-2128181705), Integer.valueOf(1550003343),
		Integer.valueOf(1164153925), Integer.valueOf(-1742323971), Integer.valueOf(-100354108), Integer.valueOf(658578812),
		Integer.valueOf(-939145648), Integer.valueOf(356543720), Integer.valueOf(2002970065), Integer.valueOf(-1440264343),
		Integer.valueOf(-1289226333), Integer.valueOf(1851940123), Integer.valueOf(205575202), Integer.valueOf(-788169062),
		Integer.valueOf(-1415159833), Integer.valueOf(1994650975), Integer.valueOf(348224614), Integer.valueOf(-914041122),
		Integer.valueOf(-796627436), Integer.valueOf(230802604), Integer.valueOf(1877167509), Integer.valueOf(-1297684691),
		Integer.valueOf(1575107585), Integer.valueOf(-2136500551), Integer.valueOf(-494592128), Integer.valueOf(1069593912),
		Integer.valueOf(650120690), Integer.valueOf(-75126966), Integer.valueOf(-1717096845), Integer.valueOf(1155695819),
		Integer.valueOf(1120071386), Integer.valueOf(-1618525086), Integer.valueOf(-39465637), Integer.valueOf(551577571),
		Integer.valueOf(971038505), Integer.valueOf(-458918511), Integer.valueOf(-2037908312), Integer.valueOf(1539462672),
		Integer.valueOf(-1266250436), Integer.valueOf(1774397316), Integer.valueOf(199339709), Integer.valueOf(-693894139),
		Integer.valueOf(-811287345), Integer.valueOf(316741239), Integer.valueOf(1891868494), Integer.valueOf(-1383713290),
		Integer.valueOf(2088979308), Integer.valueOf(-1580801580), Integer.valueOf(-1008441107), Integer.valueOf(513917525),
		Integer.valueOf(128023199), Integer.valueOf(-622538713), Integer.valueOf(-1194960610), Integer.valueOf(1703146406),
		Integer.valueOf(-1966659446), Integer.valueOf(1468170802), Integer.valueOf(899681035), Integer.valueOf(-387604045),
		Integer.valueOf(-236643975), Integer.valueOf(748729281), Integer.valueOf(1317157624), Integer.valueOf(-1815637952),
		Integer.valueOf(-1779959215), Integer.valueOf(1218597097), Integer.valueOf(713087440), Integer.valueOf(-138054808),
		Integer.valueOf(-289027166), Integer.valueOf(864051482), Integer.valueOf(1369630755), Integer.valueOf(-1931001189),
		Integer.valueOf(1671666103), Integer.valueOf(-1092209905), Integer.valueOf(-591087050), Integer.valueOf(25235598),
		Integer.valueOf(411150404), Integer.valueOf(-977009924), Integer.valueOf(-1478063163), Integer.valueOf(2057511293),
		Integer.valueOf(1386268991), Integer.valueOf(-1880792185), Integer.valueOf(-305665346), Integer.valueOf(813842438),
		Integer.valueOf(696449228), Integer.valueOf(-188263820), Integer.valueOf(-1763321011), Integer.valueOf(1268806133),
		Integer.valueOf(-1528517927), Integer.valueOf(2040594529), Integer.valueOf(461605208), Integer.valueOf(-960093216),
		Integer.valueOf(-540632278), Integer.valueOf(42152338), Integer.valueOf(1621211307), Integer.valueOf(-1109126637),
		Integer.valueOf(-1144752126), Integer.valueOf(1719784122), Integer.valueOf(77814659), Integer.valueOf(-639176389),
		Integer.valueOf(-1058649615), Integer.valueOf(497279817), Integer.valueOf(2139187824), Integer.valueOf(-1564163896),
		Integer.valueOf(1300241380), Integer.valueOf(-1866092196), Integer.valueOf(-219727771), Integer.valueOf(799183581),
		Integer.valueOf(916597271), Integer.valueOf(-337149777), Integer.valueOf(-1983575658), Integer.valueOf(1417716526),
		Integer.valueOf(-2054824524), Integer.valueOf(1489008396), Integer.valueOf(987954741), Integer.valueOf(-408464243),
		Integer.valueOf(-22549433), Integer.valueOf(602031871), Integer.valueOf(1103155142), Integer.valueOf(-1668979330),
		Integer.valueOf(1942077010), Integer.valueOf(-1367075606), Integer.valueOf(-861495853), Integer.valueOf(300103531),
		Integer.valueOf(149131169), Integer.valueOf(-710531815), Integer.valueOf(-1216041952), Integer.valueOf(1791035032),
		Integer.valueOf(1826712713), Integer.valueOf(-1314601423), Integer.valueOf(-746172664), Integer.valueOf(247719344),
		Integer.valueOf(398679418), Integer.valueOf(-897124414), Integer.valueOf(-1465614597), Integer.valueOf(1977734211),
		Integer.valueOf(-1700458641), Integer.valueOf(1205904855), Integer.valueOf(633482478), Integer.valueOf(-125335978),
		Integer.valueOf(-511230308), Integer.valueOf(1019384868), Integer.valueOf(1591745821), Integer.valueOf(-2086291547),
		Integer.valueOf(-117008680), Integer.valueOf(608386144), Integer.valueOf(1180808537), Integer.valueOf(-1692131359),
		Integer.valueOf(-2111527125), Integer.valueOf(1600195987), Integer.valueOf(1027835050), Integer.valueOf(-536465902),
		Integer.valueOf(256046398), Integer.valueOf(-771268730), Integer.valueOf(-1339697473), Integer.valueOf(1835039751),
		Integer.valueOf(1952498893), Integer.valueOf(-1457164683), Integer.valueOf(-888674484), Integer.valueOf(373444084),
		Integer.valueOf(274868197), Integer.valueOf(-853045923), Integer.valueOf(-1358625692), Integer.valueOf(1916841692),
		Integer.valueOf(1799362070), Integer.valueOf(-1241138002), Integer.valueOf(-735627881), Integer.valueOf(157458223),
		Integer.valueOf(-433699837), Integer.valueOf(996404923), Integer.valueOf(1497458562), Integer.valueOf(-2080060102),
		Integer.valueOf(-1660652048), Integer.valueOf(1078058824), Integer.valueOf(576935537), Integer.valueOf(-14222135),
		Integer.valueOf(774079059), Integer.valueOf(-211408661), Integer.valueOf(-1857773102), Integer.valueOf(1275136874),
		Integer.valueOf(1426174880), Integer.valueOf(-2008803048), Integer.valueOf(-362377183), Integer.valueOf(925055641),
		Integer.valueOf(-664280651), Integer.valueOf(86133517), Integer.valueOf(1728102964), Integer.valueOf(-1169856372),
		Integer.valueOf(-1555705786), Integer.valueOf(2113960702), Integer.valueOf(472052679), Integer.valueOf(-1050191489),
		Integer.valueOf(-951635090), Integer.valueOf(436378070), Integer.valueOf(2015367407), Integer.valueOf(-1520059817),
		Integer.valueOf(-1134230883), Integer.valueOf(1629530149), Integer.valueOf(50471196), Integer.valueOf(-565736540),
		Integer.valueOf(822300808), Integer.valueOf(-330892752), Integer.valueOf(-1906019575), Integer.valueOf(1394727345),
		Integer.valueOf(1243701627), Integer.valueOf(-1755001917), Integer.valueOf(-179944710), Integer.valueOf(671344706)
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
		int halfSum = ((int) (msgBlock ^ (keyBlock & 0xffffffffL)));
		// Apply map as tables
		int mixed = tableD[halfSum & 0xFF].intValue();
		// The mask after the shift is needed even though the shift is unsigned. Shifting right by
		// 8 leaves bits 16 to 31 of the sum in place, so without the mask the index could be as
		// large as 16777215. With the mask, only bits 8 to 15 choose the entry.
		mixed = (mixed ^ tableC[(halfSum >>> 8) & 0xFF].intValue());
		// For a negative sum such as 0x80FF0000, shifting right 16 gives 0x80FF, and the mask
		// trims that to 0xFF, or 255, the last entry of the table. Only the top byte, handled
		// next, goes without a mask.
		mixed = (mixed ^ tableB[(halfSum >>> 16) & 0xFF].intValue());
		// The top byte needs no mask, because an unsigned shift of an int by 24 leaves only eight
		// bits. For 0x80000001 it gives 0x80, or 128, whereas a signed shift would give -128 and
		// throw. The int result of the XOR is widened to long with sign extension, and the mask
		// then clears the upper 32 bits. An int of -1, for example, becomes 4294967295, so
		// lowerResult always lies between 0 and 4294967295. This lower-half result feeds the
		// second round rather than being returned.
		long lowerResult = ((tableA[(halfSum >>> 24)].intValue() ^ mixed) & 0xffffffffL);
		// Combine with the upper half of the key block
		halfSum = ((int) (((keyBlock >>> 32) & 0xffffffffL) ^ lowerResult));
		// Apply map as tables
		mixed = ((tableD[halfSum & 0xFF].intValue()
				^ tableC[(halfSum >>> 8) & 0xFF].intValue())
				^ tableB[(halfSum >>> 16) & 0xFF].intValue());
		// This repeats the first round's top-byte lookup and mask on the sum of the upper key half
		// and lowerResult. The returned long therefore always lies between 0 and 4294967295, with
		// its upper 32 bits zero. If that value is passed back in as msgBlock for another key
		// block, nothing is lost, because only its lower 32 bits are read. The same inputs always
		// give the same output, since no state changes between calls.
		return ((tableA[(halfSum >>> 24)].intValue() ^ mixed) & 0xffffffffL);
	}

}
