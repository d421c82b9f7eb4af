/*
 * Starts the JavaFX toolkit once, launches the game through its start method on a new stage, and
 * drives it by firing the buttons and menu items it shows. Every scene-graph read or write goes
 * through fx, which runs the work on the FX thread and blocks the test thread for the result.
 * Tests follow a fixed order: open, then names, then OK in the check window, then column drops.
 * With falling on, the result label changes later, so tests poll with await. Because every test
 * uses the global window list, close_all hides all windows after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//ゲームを main と同じように起動し、表示中の部品を操作して確かめる
class Moku4_2Test {

	/**
	 * Column sequence for drop with 42 entries, one per cell of the 42-cell board, so the final
	 * entry fills the last empty cell; with players alternating from Aka, that 42nd coin is Ao's.
	 */
	static final int[] LAST_CELL_WIN = { 4, 6, 0, 2, 6, 5, 1, 2, 5, 2, 3, 4, 1, 1, 4, 0, 3, 5, 5, 6, 2, 4, 3, 0, 1, 3, 1, 5, 0, 1, 3, 0, 2, 6, 2, 4, 3, 0, 4, 6, 6, 5 };
	/**
	 * Also 42 columns, filling the board; the tests expect the last coin to produce the draw text
	 * instead of a win.
	 */
	static final int[] FULL_DRAW = { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 4, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 5 };

	@BeforeAll
	static void toolkit() {
		Platform.startup( () -> {} );
		// Without this, hiding every window in close_all would end the FX runtime, and later tests
		// could no longer run anything through fx.
		Platform.setImplicitExit( false );
	}

	@AfterEach
	void close_all() throws Exception {
		// The list is copied first because hiding a window removes it from Window.getWindows()
		// while the loop is still running.
		fx( () -> { new ArrayList<>( Window.getWindows() ).forEach( Window::hide ); return null; } );
	}

	/**
	 * Must not be called from the FX thread: the task would queue behind the blocked caller and
	 * get would time out after 10 seconds. An exception thrown by c reaches the caller wrapped in
	 * an ExecutionException.
	 */
	static <T> T fx( Callable<T> c ) throws Exception {
		FutureTask<T> f = new FutureTask<>( c );
		Platform.runLater( f );
		return f.get( 10, TimeUnit.SECONDS );
	}

	/**
	 * Collects every node of type k in the showing windows, in tree order. It reads the live scene
	 * graph, so callers use it inside fx.
	 */
	static <T> List<T> nodes( Class<T> k ) {
		List<T> l = new ArrayList<>();
		for ( Window w : Window.getWindows() )
			if ( w.isShowing() )
				walk( w.getScene().getRoot(), k, l );
		return l;
	}

	static <T> void walk( Node n, Class<T> k, List<T> l ) {
		if ( k.isInstance( n ) )
			l.add( k.cast( n ) );
		if ( n instanceof Parent )
			for ( Node c : ( (Parent) n ).getChildrenUnmodifiable() )
				walk( c, k, l );
	}

	//文字か id で表示中のボタンを押す（▼ の id は列番号）
	static Button button( String s ) {
		// findFirst().get() throws when no showing button matches, which makes the test fail if
		// the expected button is missing.
		return nodes( Button.class ).stream().filter( b -> s.equals( b.getText() ) || s.equals( b.getId() ) ).findFirst().get();
	}

	static List<String> texts() throws Exception {
		return fx( () -> nodes( Labeled.class ).stream().map( Labeled::getText ).toList() );
	}

	static List<ImageView> cells() {
		// Only ImageViews placed directly in a GridPane count as board cells, which leaves out any
		// other images.
		return nodes( ImageView.class ).stream().filter( v -> v.getParent() instanceof GridPane ).toList();
	}

	//マスの画像名：non, red, blue
	static String cell( int row, int col ) throws Exception {
		return fx( () -> {
			for ( ImageView v : cells() )
				if ( GridPane.getRowIndex( v ) == row && GridPane.getColumnIndex( v ) == col ) {
					String u = v.getImage().getUrl();
					// For a URL ending in 4moku_new_red.png, the text after the last underscore is
					// red.png, and dropping the final four characters gives red.
					return u.substring( u.lastIndexOf( '_' ) + 1, u.length() - 4 );
				}
			// Null means no cell sits at that row and column.
			return null;
		} );
	}

	static void open() throws Exception {
		fx( () -> { new Moku4_2().start( new Stage() ); return null; } );
	}

	static void names( String p1, String p2 ) throws Exception {
		fx( () -> {
			List<TextField> f = nodes( TextField.class );
			// The fields are taken in scene order, so the first receives player 1's name and the
			// second player 2's.
			f.get( 0 ).setText( p1 );
			f.get( 1 ).setText( p2 );
			button( "決定" ).fire();
			return null;
		} );
	}

	static void begin() throws Exception {
		open();
		names( "Aka", "Ao" );
		fx( () -> { button( "OK" ).fire(); return null; } );
	}

	//メニューのスキンと同じく、選んでから発火する
	static void menu( String item ) throws Exception {
		fx( () -> {
			// Only the first menu of the first menu bar is searched; a matching item that is not a
			// RadioMenuItem throws at the cast.
			for ( MenuItem m : nodes( MenuBar.class ).get( 0 ).getMenus().get( 0 ).getItems() )
				if ( m.getText().equals( item ) ) {
					( (RadioMenuItem) m ).setSelected( true );
					m.fire();
				}
			return null;
		} );
	}

	static void drop( int... cols ) throws Exception {
		fx( () -> {
			for ( int c : cols )
				button( "" + c ).fire();
			return null;
		} );
	}

	//押した直後、同じ FX スレッドの処理の中でラベルを読む
	static String drop_and_read( int col ) throws Exception {
		return fx( () -> {
			button( "" + col ).fire();
			// Reading inside the same FX task sees only the label text set while the click was
			// handled, before any later update from the falling coin.
			return nodes( Labeled.class ).stream().map( Labeled::getText ).filter( t -> t.endsWith( "です" ) ).findFirst().get();
		} );
	}

	//落下中のスレッドがラベルを書き終えるまで待つ
	static void await( String text ) throws Exception {
		// The loop waits at most 200 × 50 ms, about 10 seconds, and then the assert reports the
		// missing text.
		for ( int i = 0; i < 200 && !texts().contains( text ); i++ )
			Thread.sleep( 50 );
		assertTrue( texts().contains( text ), text );
		Thread.sleep( 200 );
	}

	static void assert_ended() throws Exception {
		// When a game ends, every button, including all seven column buttons, is expected to be
		// disabled.
		assertTrue( fx( () -> nodes( Button.class ).stream().allMatch( Button::isDisable ) ) );
	}

	static long showing() throws Exception {
		return fx( () -> Window.getWindows().stream().filter( Window::isShowing ).count() );
	}

	//最後のコマだけ落下オフとオンで置く
	void last_coin_both_ways( int[] game, String text ) throws Exception {
		for ( String mode : new String[] { "オフ", "オン" } ) {
			begin();
			menu( "オフ" );
			// All moves but the last are placed instantly with falling off, so the end text must
			// not be showing before the final coin.
			drop( Arrays.copyOf( game, game.length - 1 ) );
			assertFalse( texts().contains( text ) );
			menu( mode );
			drop( game[game.length - 1] );
			await( text );
			assert_ended();
			close_all();
		}
	}

	@Test
	void start_opens_name_window() throws Exception {
		open();
		assertEquals( 1, showing() );
		assertEquals( "4目並べ", fx( () -> ( (Stage) Window.getWindows().get( 0 ) ).getTitle() ) );
		assertEquals( 2, fx( () -> nodes( TextField.class ).size() ) );
		assertTrue( texts().contains( "決定" ) );
	}

	@Test
	void name_check_shows_names_and_defaults() throws Exception {
		open();
		names( "", "Ao" );
		// The check window is the only showing stage with an owner; the name window has none.
		Stage check = fx( () -> (Stage) Window.getWindows().stream().filter( w -> w.isShowing() && ( (Stage) w ).getOwner() != null ).findFirst().get() );
		assertEquals( Modality.WINDOW_MODAL, check.getModality() );
		assertTrue( texts().containsAll( List.of( "これでいいですか？", "Player1：player1", "Player2：Ao" ) ) );
	}

	@Test
	void no_returns_to_names() throws Exception {
		open();
		names( "Aka", "Ao" );
		fx( () -> { button( "NO" ).fire(); return null; } );
		assertEquals( 1, showing() );
		assertEquals( List.of( "Aka", "Ao" ), fx( () -> nodes( TextField.class ).stream().map( TextField::getText ).toList() ) );
	}

	@Test
	void ok_begins_game() throws Exception {
		begin();
		assertEquals( 1, showing() );
		assertEquals( "落下アニメーション", fx( () -> nodes( MenuBar.class ).get( 0 ).getMenus().get( 0 ).getText() ) );
		assertTrue( texts().contains( "Akaのターンです" ) );
		assertEquals( 7, fx( () -> nodes( Button.class ).stream().filter( b -> b.getText().equals( "▼" ) ).count() ) );
		assertEquals( 42, fx( () -> cells().size() ) );
		assertTrue( fx( () -> cells().stream().allMatch( v -> v.getImage().getUrl().endsWith( "4moku_new_non.png" ) ) ) );
	}

	@Test
	void coin_falls_and_clicks_while_falling_are_ignored() throws Exception {
		begin();
		//落下の描画は FX スレッドだけで行う
		AtomicBoolean off_fx = new AtomicBoolean();
		// Flags any image or viewport change made outside the FX thread.
		ChangeListener<Object> l = ( o, a, b ) -> { if ( !Platform.isFxApplicationThread() ) off_fx.set( true ); };
		fx( () -> { cells().forEach( v -> { v.imageProperty().addListener( l ); v.viewportProperty().addListener( l ); } ); return null; } );
		// Column 4 is fired while the first coin is still falling, so it is expected to be
		// ignored: cell (5,4) stays non and the turn passes only to Ao.
		drop( 3, 4 );
		await( "Aoのターンです" );
		assertFalse( off_fx.get() );
		assertEquals( "red", cell( 5, 3 ) );
		assertEquals( "non", cell( 4, 3 ) );
		assertEquals( "non", cell( 5, 4 ) );
		drop( 3 );
		await( "Akaのターンです" );
		assertEquals( "blue", cell( 4, 3 ) );
		assertEquals( "red", cell( 5, 3 ) );
	}

	@Test
	void fall_off_places_at_once_and_on_brings_fall_back() throws Exception {
		begin();
		menu( "オフ" );
		assertEquals( "Aoのターンです", drop_and_read( 0 ) );
		assertEquals( "red", cell( 5, 0 ) );
		menu( "オン" );
		assertEquals( "Aoのターンです", drop_and_read( 0 ) );
		await( "Akaのターンです" );
		assertEquals( "blue", cell( 4, 0 ) );
	}

	@Test
	void full_column_keeps_turn_with_fall_off_and_on() throws Exception {
		String full = "高さ限界です違うところを選んでください";
		begin();
		menu( "オフ" );
		// Six coins fill column 0. The seventh is refused with Aka still to move, so the next
		// coin, in column 1, is red.
		drop( 0, 0, 0, 0, 0, 0, 0 );
		assertTrue( texts().contains( full ) );
		drop( 1 );
		assertEquals( "red", cell( 5, 1 ) );
		menu( "オン" );
		drop( 0 );
		await( full );
		drop( 2 );
		await( "Akaのターンです" );
		assertEquals( "blue", cell( 5, 2 ) );
	}

	@Test
	void four_in_a_row_wins() throws Exception {
		// Moves alternate from Aka. In the first game Aka lands in columns 0 to 3 on the bottom
		// row. In the second, Ao's four coins stack in column 1.
		int[][] games = { { 0, 0, 1, 1, 2, 2, 3 }, { 0, 1, 0, 1, 0, 1, 2, 1 }, { 0, 1, 1, 2, 2, 3, 2, 3, 3, 5, 3 }, { 6, 5, 5, 4, 4, 3, 4, 3, 3, 1, 3 } };
		String[] winners = { "Aka", "Ao", "Aka", "Aka" };
		for ( int g = 0; g < games.length; g++ ) {
			begin();
			menu( "オフ" );
			drop( games[g] );
			assertTrue( texts().contains( winners[g] + "の勝ちです" ), "game " + g );
			assert_ended();
			close_all();
		}
		last_coin_both_ways( LAST_CELL_WIN, "Aoの勝ちです" );
	}

	@Test
	void full_board_without_four_is_draw() throws Exception {
		last_coin_both_ways( FULL_DRAW, "引き分け！！" );
	}

	@Test
	void game_init_sets_up_empty_field() throws Exception {
		begin();
		// Every empty cell at rest is expected to show exactly this viewport rectangle.
		Rectangle2D rest = new Rectangle2D( 25, 25, 40, 40 );
		for ( ImageView v : fx( () -> cells() ) ) {
			assertTrue( v.getImage().getUrl().endsWith( "4moku_new_non.png" ) );
			assertEquals( rest, v.getViewport() );
		}
	}
}
