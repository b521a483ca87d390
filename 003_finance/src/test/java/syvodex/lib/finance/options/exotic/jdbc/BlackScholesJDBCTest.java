package syvodex.lib.finance.options.exotic.jdbc;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.h2.api.JavaObjectSerializer;
import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.exotic.BlackScholes;
import syvodex.lib.finance.options.exotic.BlackScholesConstants;

class BlackScholesJDBCTest {

	/**
	 * Every BlackScholes method takes BlackScholesConstants, which the wrapper reads with getObject.
	 * They are not Serializable and are compared by reference, so H2 stores each by its field name
	 * and hands back the very constant.
	 */
	public static class Constants implements JavaObjectSerializer {
		public byte[] serialize(Object o) throws Exception {
			for (Field f : BlackScholesConstants.class.getFields())
				if (f.get(null) == o)
					return f.getName().getBytes();
			throw new IllegalArgumentException(String.valueOf(o));
		}

		public Object deserialize(byte[] name) throws Exception {
			return BlackScholesConstants.class.getField(new String(name)).get(null);
		}
	}

	static {
		System.setProperty("h2.javaObjectSerializer", Constants.class.getName());
	}

	@Test
	void vanillaPdePerRow() throws Exception {
		// a European call and an American one, Crank-Nicholson on 50 time steps by 40 price nodes up to 200
		JdbcTestSupport db = new JdbcTestSupport("t0,t,s,k,am,r,v,steps,nodes,smax,eps",
				new double[] {0, 1, 100, 100, 0, 0.05, 0.2, 50, 40, 200, 1e-6}, new double[] {0.5, 1, 90, 100, 1, 0.03, 0.3, 50, 40, 200, 1e-6});
		try (Connection c = DriverManager.getConnection(db.url, "sa", "")) {
			c.createStatement().execute("create table K(p java_object, m java_object)");
			PreparedStatement p = c.prepareStatement("insert into K values(?, ?)");
			p.setObject(1, BlackScholesConstants.CALL);
			p.setObject(2, BlackScholesConstants.CRANCK_NICHOLSON);
			p.execute();
		}
		new BlackScholesJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("vanillaPDE",
				"select p, t0, t, s, k, am, r, v, m, steps, nodes, smax, eps from K, ARGS order by id", db.insert);
		BlackScholes bs = new BlackScholes();
		db.assertResults(r -> bs.vanillaPDE(BlackScholesConstants.CALL, r[0], r[1], r[2], r[3], r[4] != 0, r[5], r[6],
				BlackScholesConstants.CRANCK_NICHOLSON, (int) r[7], (int) r[8], r[9], r[10]));
	}
}
