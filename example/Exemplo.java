/*
 * Creates a product table through an AppConnection opened from command-line properties and fills
 * it with three rows built by a Tabela insert builder. It then prints what an insertUnique of an
 * already used id returns. Next it turns each row of an ordered select into a Produto through a
 * Maker passed to DaoHelper.list, printing each one and summing the prices as Amount before
 * closing the connection.
 */
import br.com.selberix.systextil.connection.Amount;
import br.com.selberix.systextil.connection.AppConnection;
import br.com.selberix.systextil.connection.DaoHelper;
import br.com.selberix.systextil.connection.Maker;
import br.com.selberix.systextil.connection.querybuilder.Tabela;

/**
 * Exemplo de uso da biblioteca por um programa fora do servidor de aplicação: a conexão vem das
 * propriedades systextil.jdbc.* dadas na linha de comando (veja o README).
 */
public class Exemplo {

	public static class Produto {
		public int id;
		public String nome;
		public Amount preco;
	}

	public static void main(String[] args) {
		AppConnection conn = new AppConnection();
		conn.execute("create table produto (id number(9) primary key, nome varchar2(40), preco number(12,2))");
		Tabela produto = new Tabela("produto");
		produto.insert().set("id", 1).set("nome", "Camisa").set("preco", Amount.toAmount(49.9)).execute(conn);
		produto.insert().set("id", 2).set("nome", "Calça").set("preco", Amount.toAmount(119.95)).execute(conn);
		produto.insert().set("id", 3).set("nome", "Meia").set("preco", Amount.toAmount(12.5)).execute(conn);
		// Id 1 already exists, so this should print false: the builder tests expect insertUnique
		// to return false on a duplicate key instead of throwing.
		System.out.println("Duplicado inserido: "
				+ produto.insertUnique().set("id", 1).set("nome", "Outra").set("preco", Amount.ONE).execute(conn));

		Maker<Produto> maker = new Maker<Produto>() {
			public Produto make(AppConnection cn) {
				Produto p = new Produto();
				p.id = cn.getInt("id");
				p.nome = cn.getString("nome");
				p.preco = cn.getAmount("preco");
				return p;
			}
		};
		Amount total = Amount.ZERO;
		for (Produto p : DaoHelper.list("select * from produto order by id", maker, conn)) {
			System.out.println(p.id + " " + p.nome + " " + p.preco);
			total = total.add(p.preco);
		}
		System.out.println("Total: " + total);
		conn.close();
	}
}
