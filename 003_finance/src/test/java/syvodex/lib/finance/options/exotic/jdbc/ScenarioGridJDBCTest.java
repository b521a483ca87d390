package syvodex.lib.finance.options.exotic.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.exotic.Function;
import syvodex.lib.finance.options.exotic.ScenarioGrid;

class ScenarioGridJDBCTest {

	static class Product implements Function {
		public double getValueAt(double[] x) { return x[0] * x[1]; }
		public int getNVariables() { return 2; }
	}

	@Test
	void evaluateGridTakesItsBaseValuesFromAColumn() throws Exception {
		// The base values are a double[], which a row can't carry (H2's getArray gives Object[]),
		// so the grid is evaluated once over all rows, the function coming from a JAVA_OBJECT column.
		JdbcTestSupport db = new JdbcTestSupport("base", new double[] {100}, new double[] {0.2});
		try (Connection c = DriverManager.getConnection(db.url, "sa", "")) {
			c.createStatement().execute("create table FN(f java_object)");
			PreparedStatement p = c.prepareStatement("insert into FN values(?)");
			p.setObject(1, new Product());
			p.execute();
		}
		Object grid = new ScenarioGridJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null)
				.oneSelect("evaluateGrid", "select f, 3, 2, 1, 0, 0, 1, 10, 50, base from FN, ARGS order by id");
		assertArrayEquals(new ScenarioGrid().evaluateGrid(new Product(), 3, 2, 1, 0, 0, 1, 10, 50, new double[] {100, 0.2}), (double[][]) grid);
	}
}
