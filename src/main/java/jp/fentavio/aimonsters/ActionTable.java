/*
 * Game data is served through lookup methods. Each call builds its table afresh and returns one
 * entry by index, so calls share no state, and an index past a table's length throws
 * ArrayIndexOutOfBoundsException. Item ids 0..40 index the name, action and price tables, while
 * getItemPower covers only ids 0..29; getShopItem returns ids from that range. The area lookups
 * return monster ids that index getMonsterName and select five-value rows of getMonsterStat. The
 * coordinate methods place grid cells in columns 42 units apart.
 */
package jp.fentavio.aimonsters;

public class ActionTable
{
	/**
	 * The items on sale: a flattened 7x20 grid read at shop*20+slot; for example, shop 2, slot 3
	 * reads index 43, which is item 14. Shop must be 0..6 and slot 0..19. A slot of 20 or more
	 * reads the next shop's entries instead of failing.
	 */
	int getShopItem(int slot, int shop){
		// 7 shops, 20 slots each
		int[]	table=new int[20*7];
		// Shops fill different numbers of slots: 9, 13, 15, 16, and then 20 for shops 4 to 6.
		// Slots past a shop's last entry return 0, an empty slot.
		table[ 0+ 0]=2;	table[ 0+ 1]=3;		table[ 0+ 2]=14;	table[ 0+ 3]=21;	table[ 0+ 4]=24;
		table[ 0+ 5]=25;	table[ 0+ 6]=40;	table[ 0+ 7]=30;	table[ 0+ 8]=32;
		table[20+ 0]=3;	table[20+ 1]=4;		table[20+ 2]=5;		table[20+ 3]=14;	table[20+ 4]=15;
		table[20+ 5]=21;	table[20+ 6]=23;	table[20+ 7]=24;	table[20+ 8]=25;
		table[20+ 9]=40;	table[20+10]=30;	table[20+11]=31;	table[20+12]=32;
		table[40+ 0]=4;	table[40+ 1]=5;		table[40+ 2]=6;		table[40+ 3]=14;	table[40+ 4]=15;
		table[40+ 5]=18;	table[40+ 6]=21;	table[40+ 7]=23;	table[40+ 8]=24;
		table[40+ 9]=25;	table[40+10]=26;	table[40+11]=40;	table[40+12]=30;
		table[40+13]=31;	table[40+14]=32;
		table[60+ 0]=6;	table[60+ 1]=7;		table[60+ 2]=15;	table[60+ 3]=18;	table[60+ 4]=21;
		table[60+ 5]=22;	table[60+ 6]=23;	table[60+ 7]=24;	table[60+ 8]=25;
		table[60+ 9]=26;	table[60+10]=28;	table[60+11]=40;	table[60+12]=30;
		table[60+13]=31;	table[60+14]=32;	table[60+15]=33;
		table[80+ 0]=7;	table[80+ 1]=8;		table[80+ 2]=9;		table[80+ 3]=15;	table[80+ 4]=16;
		table[80+ 5]=18;	table[80+ 6]=21;	table[80+ 7]=22;	table[80+ 8]=23;
		table[80+ 9]=24;	table[80+10]=25;	table[80+11]=26;	table[80+12]=27;
		table[80+13]=28;	table[80+14]=29;	table[80+15]=40;	table[80+16]=30;
		table[80+17]=31;	table[80+18]=32;	table[80+19]=33;
		table[100+ 0]=10;		table[100+ 1]=11;	table[100+ 2]=15;	table[100+ 3]=16;	table[100+ 4]=18;
		table[100+ 5]=19;		table[100+ 6]=21;	table[100+ 7]=22;	table[100+ 8]=23;
		table[100+ 9]=24;		table[100+10]=25;	table[100+11]=26;	table[100+12]=27;
		table[100+13]=28;		table[100+14]=29;	table[100+15]=40;	table[100+16]=30;
		table[100+17]=31;		table[100+18]=32;	table[100+19]=33;
		table[120+ 0]=12;		table[120+ 1]=13;	table[120+ 2]=16;	table[120+ 3]=17;	table[120+ 4]=19;
		table[120+ 5]=20;		table[120+ 6]=21;	table[120+ 7]=22;	table[120+ 8]=23;
		table[120+ 9]=24;		table[120+10]=25;	table[120+11]=26;	table[120+12]=27;
		table[120+13]=28;		table[120+14]=29;	table[120+15]=40;	table[120+16]=30;
		table[120+17]=31;		table[120+18]=32;	table[120+19]=33;

		// Example: shop 4, slot 16 reads index 96, which is item 30. An empty slot returns id 0,
		// which getItemName maps to "NULL" and getItemPrice prices at 0.
		return (table[slot+shop*20]);

	}

	/**
	 * Names are looked up by position in a 58-entry literal, ids 0..57. The trailing number on
	 * each row is the id of that row's last name; for example, GYAO is 41 and WYVERN is 44.
	 */
	String	getMonsterName(int id){
		String	table[]={"NULL",
			"MINISLIME","SLIME","FLOWER","CARROT","MYCONID","RADISH",//6
			"BAT","SHYLPH","REDSLIME","WINGEYE","BURGER",			//11
			"SCORPION","SPIKEEYE","WIZARD","PIYO","HARPY",			//16
			"WALL","ICEMAN","WITCH","MUDMAN","ZOMBI",				//21
			"SNAKE","GORI","HORN","PIERROT","GHOSTMAGE",			//26
			"FISH","CRAB","MERMAN","IRONMAGE","KOBOLD",				//31
			"ORC","GHOST","MUMMY","WAVEEYE","SKELETON",				//36
			"LIZARDMAN","ARMOR","DARKANGEL","TREANT","GYAO",		//41
			"GOLEM","TROLL","WYVERN","DURAHAN","CYCLOPS",			//46
			"WHALE","MINOTAUROS","GARGOYLE","DRAGON","LICH",		//51
			"EXECUTOR","DEMON","DRAGI","SILVA","DEVIL",				//56
			"GOLDKING"
		};
		// Id 0 yields "NULL", and any id of 58 or more throws.
		return (table[id]);
	}

	int		getMonsterStat(int index){
		// Five stats per monster id, read at id*5+k: hp, ap, defence, level and gold. Valid index
		// is 0..289, and 0..4 (id 0) yield 0.
		int[] table=new int[290];
		// Id 1 fills 5..9 with 6,4,5,6,10. The table holds 58 rows of five, one per getMonsterName
		// id, so id 57 reads 285..289 and yields 1300,260,99,500,5000.
		table[5]=6;	table[6]=4;	table[7]=5;	table[8]=6;	table[9]=10;
		table[10]=10;	table[11]=6;	table[12]=6;	table[13]=8;
		table[14]=15;	table[15]=8;	table[16]=8;	table[17]=8;	table[18]=12;
		table[19]=18;	table[20]=10;	table[21]=6;	table[22]=6;	table[23]=14;
		table[24]=20;	table[25]=22;	table[26]=14;	table[27]=8;	table[28]=16;
		table[29]=28;	table[30]=28;	table[31]=18;	table[32]=12;	table[33]=20;
		table[34]=30;	table[35]=24;	table[36]=16;	table[37]=10;	table[38]=18;
		table[39]=25;	table[40]=34;	table[41]=12;	table[42]=14;	table[43]=25;
		table[44]=40;	table[45]=36;	table[46]=10;	table[47]=10;	table[48]=22;
		table[49]=32;	table[50]=52;	table[51]=16;	table[52]=18;	table[53]=34;
		table[54]=36;	table[55]=58;	table[56]=22;	table[57]=16;	table[58]=32;
		table[59]=35;	table[60]=50;	table[61]=20;	table[62]=22;	table[63]=30;
		table[64]=38;	table[65]=63;	table[66]=24;	table[67]=30;	table[68]=38;
		table[69]=42;	table[70]=48;	table[71]=20;	table[72]=45;	table[73]=44;
		table[74]=65;	table[75]=75;	table[76]=30;	table[77]=24;	table[78]=40;
		table[79]=40;	table[80]=72;	table[81]=28;	table[82]=26;	table[83]=48;
		table[84]=46;	table[85]=36;	table[86]=34;	table[87]=90;	table[88]=50;
		table[89]=50;	table[90]=82;	table[91]=28;	table[92]=38;	table[93]=54;
		table[94]=55;	table[95]=50;	table[96]=24;	table[97]=50;	table[98]=58;
		table[99]=80;	table[100]=98;	table[101]=14;	table[102]=22;	table[103]=52;
		table[104]=60;	table[105]=124;	table[106]=32;	table[107]=44;	table[108]=56;
		table[109]=70;	table[110]=100;	table[111]=42;	table[112]=30;	table[113]=65;
		table[114]=75;	table[115]=150;	table[116]=50;	table[117]=35;	table[118]=68;
		table[119]=78;	table[120]=115;	table[121]=48;	table[122]=32;	table[123]=62;
		table[124]=72;	table[125]=85;	table[126]=25;	table[127]=38;	table[128]=70;
		table[129]=90;	table[130]=90;	table[131]=40;	table[132]=50;	table[133]=72;
		table[134]=80;	table[135]=132;	table[136]=68;	table[137]=45;	table[138]=74;
		table[139]=78;	table[140]=145;	table[141]=58;	table[142]=60;	table[143]=70;
		table[144]=80;	table[145]=185;	table[146]=63;	table[147]=42;	table[148]=82;
		table[149]=90;	table[150]=154;	table[151]=45;	table[152]=75;	table[153]=90;
		table[154]=150;	table[155]=188;	table[156]=78;	table[157]=45;	table[158]=89;
		table[159]=90;	table[160]=186;	table[161]=40;	table[162]=24;	table[163]=95;
		table[164]=100;	table[165]=200;	table[166]=60;	table[167]=32;	table[168]=95;
		table[169]=100;	table[170]=229;	table[171]=65;	table[172]=28;	table[173]=80;
		table[174]=100;	table[175]=210;	table[176]=58;	table[177]=27;	table[178]=92;
		table[179]=100;	table[180]=220;	table[181]=68;	table[182]=75;	table[183]=94;
		table[184]=120;	table[185]=260;	table[186]=58;	table[187]=72;	table[188]=90;
		table[189]=100;	table[190]=260;	table[191]=63;	table[192]=70;	table[193]=95;
		table[194]=100;	table[195]=220;	table[196]=63;	table[197]=88;	table[198]=95;
		table[199]=100;	table[200]=120;	table[201]=45;	table[202]=20;	table[203]=80;
		table[204]=150;	table[205]=150;	table[206]=62;	table[207]=25;	table[208]=85;
		table[209]=180;	table[210]=100;	table[211]=80;	table[212]=40;	table[213]=90;
		table[214]=250;	table[215]=200;	table[216]=78;	table[217]=32;	table[218]=100;
		table[219]=290;	table[220]=180;	table[221]=70;	table[222]=28;	table[223]=105;
		table[224]=220;	table[225]=300;	table[226]=125;	table[227]=70;	table[228]=135;
		table[229]=400;	table[230]=220;	table[231]=130;	table[232]=52;	table[233]=120;
		table[234]=320;	table[235]=380;	table[236]=180;	table[237]=35;	table[238]=124;
		table[239]=280;	table[240]=320;	table[241]=130;	table[242]=52;	table[243]=128;
		table[244]=350;	table[245]=450;	table[246]=100;	table[247]=60;	table[248]=142;
		table[249]=420;	table[250]=600;	table[251]=150;	table[252]=30;	table[253]=180;
		table[254]=600;	table[255]=400;	table[256]=80;	table[257]=50;	table[258]=220;
		table[259]=800;	table[260]=600;	table[261]=120;	table[262]=60;	table[263]=260;
		table[264]=500;	table[265]=1000;	table[266]=150;	table[267]=50;	table[268]=300;
		table[269]=500;	table[270]=800;	table[271]=180;	table[272]=70;
		table[273]=330;	table[274]=200;	table[275]=900;	table[276]=150;	table[277]=65;
		table[278]=340;	table[279]=300;	table[280]=1000;
		table[281]=200;	table[282]=80;	table[283]=380;	table[284]=400;	table[285]=1300;
		table[286]=260;	table[287]=99;	table[288]=500;	table[289]=5000;
		// A negative index or one of 290 or more throws.
		return table[index];
	}

	int getAreaMonster(int index){
		// Monster ids for areas 0..3, read at area*30+group*3+k. There are 120 values, so index
		// runs 0..119. Inserting or removing a value shifts every later id.
		int[]	table={
				1, 1, 1, 1, 1,		2, 1, 1, 3, 1,		1, 4, 1, 2, 3,		2, 2, 1, 4, 4,
				1, 4, 3, 1, 3,		1, 3, 2, 1, 4,		6, 6, 4, 5, 2,		5, 8, 7, 6, 4,
				4, 6, 6, 7, 5,		8, 8, 2, 4, 5,		6, 5, 5, 3, 3,		8, 5, 6, 6, 3,
				7, 7,
				10, 9, 10, 12, 8, 8, 8, 10, 7, 12,
				9, 14, 11, 12, 8, 12, 9,
				1, 2,
				11, 18, 9, 11, 14, 7, 8, 8, 11, 15,
				9, 17, 10, 10, 13, 10, 7, 16,
				13, 14,
				15, 18, 18, 13, 15, 15, 16, 14,
				14, 16, 15, 19, 13, 13, 16,
				15, 13, 14, 13,
			};
		// The literal's trailing comma adds no element.
		return (table[index]);
	}

	int		getRareMonster(int index){
		// Rare monster ids, five per area, read at area*5+r. Only 5..19 (areas 1..3) are set;
		// 0..4 return 0 and 20 or more throws.
		int	table[]=new int[20];

		// Example: area 2, r 2 reads index 12, which is 43, the id getMonsterName maps to TROLL.
		table[5]=40;	table[6]=40;	table[7]=42;	table[8]=40;	table[9]=40;
		table[10]=41;	table[11]=42;	table[12]=43;	table[13]=42;	table[14]=41;
		table[15]=40;	table[16]=42;	table[17]=43;	table[18]=43;	table[19]=44;
		return table[index];
	}

	int		getItemPower(int itemId){
		// Ids 0 and 1 have power 0. Each power is written as a sum, so 10+40 is 50 and 100+100 is 200;
		// the leading 00 is an octal literal for zero and adds nothing.
		int	ap[]=new int[30];

		// Ids 2..13 yield 20,25,30,35,40,45,50,55,60,70,80,90, the same numbers getItemAction
		// prints as ATTACK percentages for those ids.
		ap[ 2]=00+ 20; ap[ 3]=00+ 25; ap[ 4]=00+ 30;
		ap[ 5]=00+ 35; ap[ 6]=00+ 40; ap[ 7]=00+ 45;
		ap[ 8]=10+ 40; ap[ 9]=10+ 45; ap[10]=10+ 50;
		ap[11]=10+ 60; ap[12]=10+ 70; ap[13]=10+ 80;
		ap[14]=00+  2; ap[15]=00+  4; ap[16]=00+  6;
		ap[17]=00+  8; ap[18]=00+  4; ap[19]=00+  6;
		ap[20]=00+  8;

		// Ids 21..29 yield 80,150,50,10,50,20,100,100,200.
		ap[21]=70+ 10;	ap[22]=100+ 50;	ap[23]=40+ 10;
		ap[24]=10+  0;	ap[25]=40+ 10;	ap[26]=10+ 10;
		ap[27]=70+ 30;	ap[28]=50+ 50;	ap[29]=100+100;

		// The array has 30 slots, so ids 30..40, which have names and actions, throw here.
		return ap[itemId];
	}

	String	getItemName(int iID){
		// There are 41 names, ids 0..40, in the same order as getItemAction and the 41-slot
		// getItemPrice table. One id means the same item in all three, so changes must be kept in
		// step.
		String	table[]={
			"NULL","PUNCH","STICK","IRONPUNCH","HAMMER","IRONSTICK",
			"AXE","SWORD","CRAW","LONGSWORD","BATTLEAXE","SILVERSWORD","GOLDSWORD","KINGSWORD",
			"WOODSHIELD",	"IRONSHIELD","SILVERSHIELD","GOLDSHIELD",
			"IRONARMOR",	"SILVERARMOR","GOLDARMOR",
			"FIRE","THUNDER","ICE","BLACKPOISON","REDPOISON","BLUEPOISON","PSYCHO","TORNADO","BOMB",
			"GREENHEART","GREENHEART","REDHEART","REDHEART","GOLDHEART",
			"COMBO","FIRST","LUKCY","X2","X5","ESCAPE"
		};

		// GREENHEART appears at ids 30 and 31 and REDHEART at 32 and 33, so a name does not
		// identify an item; lookups must go by id.
		return table[iID];
	}

	String	getItemAction(int itemId){
		// A 41-entry literal indexed by item id. Ids 14..17 and 18..20 both describe defence, and
		// 15..17 share their text with 18..20.
		String table[]={
			"NULL","BASE ATTACK","ATTACK 20%UP","ATTACK 25%UP","ATTACK 30%UP","ATTACK 35%UP","ATTACK 40%UP","ATTACK 45%UP",
			"ATTACK 50%UP","ATTACK 55%UP","ATTACK 60%UP","ATTACK 70%UP","ATTACK 80%UP","ATTACK 90%UP",
			"DEFENCE 5%UP","DEFENCE 10%UP","DEFENCE 20%UP","DEFENCE 40%UP",
			"DEFENCE 10%UP","DEFENCE 20%UP","DEFENCE 40%UP",
			"MONSTER HP DOWN","MONSTER HP DOWN","MONSTER HP DOWN","MONSTER PARALYZE",
			"MONSTER AP DOWN","MONSTER DF DOWN","MONSTER AP DOWN","MONSTERS HP DOWN","MONSTERS HP DOWN",
			"MY HP RECOVER","MY HP RECOVER","MY AP RECOVER","MY AP RECOVER","MY HP&AP PERFECT",
			"MY TURN PLUS","MY TURN FIRST","LUCKY PLUS","ATTACK X2","ATTACK X5","SURE ESCAPE"
		};
		// Ids above 40 throw.
		return table[itemId];
	}

	int		getItemPrice(int itype){
		// Example: id 13 costs 20000. Ids 0, 1 and 34..39 are never set and cost 0.
		int table[]=new int[41];

		table[2]=50;table[3]=100;table[4]=500;table[5]=600;table[6]=1000;
		table[7]=1200;table[8]=2000;table[9]=2500;table[10]=3000;table[11]=5000;
		table[12]=10000;table[13]=20000;
		table[14]=200;table[15]=1000;table[16]=5000;table[17]=10000;
		table[18]=3000;table[19]=8000;table[20]=20000;

		table[21]=50;	table[22]=100;	table[23]=120;	table[24]=60;
		table[25]=80;	table[26]=100;	table[27]=300;
		table[28]=200;	table[29]=500;	table[30]=20;
		table[31]=100;	table[32]=30;	table[33]=150;

		table[40]=10;	return table[itype];
	}

	int		getIconX(int iID){
		// The 63 entries repeat seven columns, so x is 14+42*(id%7); for example, id 9 is in
		// column 2 and yields 98.
		int	table[]={ 14,56,98,140,182,224,266 ,	14,56,98,140,182,224,266 ,	14,56,98,140,182,224,266 ,
				14,56,98,140,182,224,266 ,  14,56,98,140,182,224,266 ,  14,56,98,140,182,224,266 ,
				14,56,98,140,182,224,266 ,  14,56,98,140,182,224,266 ,  14,56,98,140,182,224,266   };
		return table[iID];
	}
	int		getIconY(int iID){
		// Nine rows of seven, read at id/7. The step is 42 except from the second row (56) to the
		// third (116), which is 60, so no single formula reproduces the table; id 20 is in row 2
		// and gets y 116.
		int	table[]={ 14,14,14,14,14,14,14,  56,56,56,56,56,56,56,    116,116,116,116,
				116,116,116, 158,158,158,158,158,158,158,    200,200,200,200,200,200,200,    242,242,242,242,242,242,242,
				284,284,284,284,284,284,284,    326,326,326,326,326,326,326,  368,368,368,368,368,368,368
		};
		return table[iID];
	}

	int		getSlotX(int tID){
		// Two rows of seven, ids 0..13, on the same columns as getIconX.
		int table[]={ 14,56,98,140,182,224,266,  14,56,98,140,182,224,266 };
		return table[tID];
	}
	int		getSlotY(int tID){
		// Ids 0..6 share y 376 and ids 7..13 share y 418.
		int table[]={ 376,376,376,376,376,376,376,  418,418,418,418,418,418,418 };
		return table[tID];
	}

	int		getShopCellX(int tID){
		// Twenty cells in four rows of five, one per shop slot in getShopItem: x is 61+42*(id%5).
		int table[]={ 61,103,145,187,229,   61,103,145,187,229,
				61,103,145,187,229,   61,103,145,187,229
		};
		return table[tID];
	}
	int		getShopCellY(int tID){
		// y is 190+42*(id/5), so slot 7 lands at (145, 232).
		int table[]={ 190,190,190,190,190,  232,232,232,232,232,  274,274,274,274,274,
				316,316,316,316,316
		};
		return table[tID];
	}
}
