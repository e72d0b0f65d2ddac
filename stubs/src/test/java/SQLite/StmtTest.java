package SQLite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StmtTest {

    @Test
    void boundRowsAreStoredAndAUniqueIndexRejectsARepeatWithCode19(@TempDir Path dir) throws java.lang.Exception {
        Database db = new Database();
        db.open(new File(dir.toFile(), "t.sqlite").getPath(), 06);
        run(db.prepare("PRAGMA journal_mode = OFF"));
        run(db.prepare("create table r (k TEXT, n INTEGER, v REAL)"));
        run(db.prepare("create unique index ri on r (k)"));

        Stmt insert = db.prepare("insert into r (k, n, v) values (?, ?, ?)");
        insert.bind(1, "a");
        insert.bind(2, 7);
        insert.bind(3, 2.5);
        assertFalse(insert.step());
        insert.reset();
        insert.clear_bindings();
        insert.bind(1, "b");
        assertFalse(insert.step());

        insert.reset();
        insert.clear_bindings();
        insert.bind(1, "a");
        assertThrows(SQLite.Exception.class, insert::step);
        Field code = Stmt.class.getDeclaredField("error_code");
        code.setAccessible(true);
        assertEquals(Constants.SQLITE_CONSTRAINT, code.getInt(insert));
        insert.close();

        Stmt select = db.prepare("select count(*) from r where n is null and v is null");
        assertTrue(select.step());
        assertFalse(select.step());
        select.close();
        db.close();
    }

    private static void run(Stmt stmt) throws java.lang.Exception {
        while (stmt.step()) {
        }
        stmt.close();
    }
}
