/*
 * Runs a two-player four-in-a-row game on a 6-by-7 grid in JavaFX: a name-entry window, then a
 * modal confirmation window, then a game scene with one drop button per column above a grid of
 * image views. The board lives in filed, where 0 is empty and 1 or 2 is a player's coin. A column
 * click either places the coin at once on the FX thread or, with animation on, starts a daemon
 * DropCoin thread that sends the frames to the FX thread one at a time. Both paths then switch the
 * turn, test for four in a row and for a full board, and disable the buttons when the game ends.
 * The fields x, turn and running carry the chosen column and the game state between the click
 * handler and the worker thread.
 */
import java.util.concurrent.FutureTask;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Moku4_2  extends Application {

	/**
	 * x is the column of the last click, set by MyEventHandler and read by DropCoin, set_coin and
	 * aset_coin; turn alternates between 1 and 2.
	 */
	private int x, y, n, turn;
	private String player1, player2;
	/**
	 * Rows 0 to 5 mirror the visible grid from top to bottom, and row 6 is set to -1 in start as a
	 * floor, so a scan that reads filed[i+1][x] stops at the bottom without leaving the array.
	 */
	private int[][] filed = new int[7][7];
	
	//GUI parts
	private TextField name_in_p1, name_in_p2;
	private Button[] select_column = new Button[7];
	/**
	 * rt[3] is the resting frame of a coin; rt[0..2] and rt[4..6] move the visible window so a
	 * coin seems to pass between two cells, e.g. at the first step of a slide the upper cell shows
	 * rt[4] (minY 15) while the lower cell shows rt[0] (minY 55).
	 */
	private Rectangle2D rt[] = new Rectangle2D[7];//切り出し位置設定

	private Image non, red_coin, blue_coin;
	private ImageView[][] filed_view = new ImageView[6][7];

	/**
	 * Volatile because the worker thread clears it while FX click handlers read it; it stops a
	 * second animated drop from starting while one is still running.
	 */
	private volatile boolean running = false;
	private boolean animetion_on = true;
	private DropCoin dc;
	private Thread t;

	//labels
	private Label lb,  name_check_p1, name_check_p2;

	//scenes
	private Stage main_stage, name_check_stage;
	private Scene  game_scene;

	public void start( Stage stage ) throws Exception{
		//textfields
		Label name1_lb = new Label( "Player1の名前" );
		Label name2_lb = new Label( "Player2の名前" );
		Label name_c_lb = new Label( "これでいいですか？" );
		name_check_p1 = new Label( "Player1：" + player1);
		name_check_p2 = new Label("Player2：" + player2 );
		name_in_p1 = new TextField();
		name_in_p2 = new TextField();
		name_in_p1.setPromptText( "Player1" );
		name_in_p2.setPromptText( "Player2" );

		//buttons
		Button nameset = new Button( "決定" );
		Button ok_btn = new Button( "OK" );
		Button no_btn = new Button( "NO" );
		ok_btn.setId( "OK" );
		no_btn.setId( "NO" );

		//event-handrers
		NameSetHandler nsh = new NameSetHandler();
		nameset.addEventHandler( ActionEvent.ANY, nsh );

		NameSetCheckHandler nsch = new NameSetCheckHandler();
		ok_btn.addEventHandler( ActionEvent.ANY, nsch );
		no_btn.addEventHandler( ActionEvent.ANY, nsch );

		//layouts
		//名前設定レイアウトボックス
		VBox name_set_vb = new VBox();
		ObservableList<Node> name_set_ol = name_set_vb.getChildren();
		name_set_ol.add(name1_lb);
		name_set_ol.add( name_in_p1 );
		name_set_ol.add( name2_lb );
		name_set_ol.add( name_in_p2 );
		name_set_ol.add( nameset );
		name_set_vb.setPadding( new Insets( 10.0 ) );
		name_set_vb.setSpacing( 15.0 );
		name_set_vb.setAlignment( Pos.CENTER );

		//名前確認レイアウトボックス
		GridPane name_check_gp = new GridPane();
		name_check_gp.add( name_c_lb, 1, 0 );
		name_check_gp.add( name_check_p1, 1, 1 );
		name_check_gp.add( name_check_p2, 1, 2 );
		name_check_gp.add( ok_btn, 0, 3 );
		name_check_gp.add( no_btn, 2, 3 );
		name_check_gp.setPadding( new Insets( 10.0 ) );
		name_check_gp.setHgap( 10 );

		//新たなシーンを作成
		Scene name_set_scene = new Scene( name_set_vb );
		Scene name_check_scene = new Scene( name_check_gp );

		//確認画面ステージに確認画面シーンをセット
		name_check_stage = new Stage();
		name_check_stage.setScene( name_check_scene );

		// Player 1 moves first, and turn 1 maps to the red coin in set_coin and aset_coin.
		turn = 1;

		//メニューバーの設定
		MenuBar mb = new MenuBar();
		mb.setBackground(new Background(new BackgroundFill( Color.LIGHTGRAY , null , null)));

		Menu m_mn = new Menu( "落下アニメーション" );
		RadioMenuItem mnitem_1 = new RadioMenuItem( "オン" );
		RadioMenuItem mnitem_2 = new RadioMenuItem( "オフ" );
		mnitem_1.setSelected( true );
		mnitem_1.setId( "on" );
		mnitem_2.setId( "off" );
		ToggleGroup tg = new ToggleGroup();
		mnitem_1.setToggleGroup( tg );
		mnitem_2.setToggleGroup( tg );

		mb.getMenus().add( m_mn );
		ObservableList<MenuItem> m_mn_ol = m_mn.getItems();
		m_mn_ol.add( mnitem_1 );
		m_mn_ol.add( mnitem_2 );

		MenuEventHandler meh = new MenuEventHandler();
		m_mn.addEventHandler( ActionEvent.ANY, meh );


		for ( int i = 0; i < 7; i++ )
			filed[6][i] = -1;

		lb = new Label();
		lb.setText( player1 + "のターンです" );
		lb.setFont( new Font( 20 ) );

		MyEventHandler meh3 = new MyEventHandler();

			//配置するボタン
			for ( int i = 0; i < select_column.length; i++) {
				select_column[i] = new Button( "▼" );
				// The id is the column index as text, and MyEventHandler parses it back into x.
				select_column[i].setId( "" + i );
				select_column[i].addEventHandler( ActionEvent.ANY, meh3 );
			}

		//画像読み込み
		non = new Image( "4moku_new_non.png" );
		red_coin = new Image("4moku_new_red.png" );
		blue_coin = new Image("4moku_new_blue.png" );

		//Rectangle2Dに切り出す範囲を設定
		rt[0] = new Rectangle2D( 25, 55, 40, 40 );
		rt[1] = new Rectangle2D( 25, 45, 40, 40 );
		rt[2] = new Rectangle2D( 25, 35, 40, 40 );
		rt[3] = new Rectangle2D( 25, 25, 40, 40 );
		rt[4] = new Rectangle2D( 25, 15, 40, 40 );
		rt[5] = new Rectangle2D( 25, 5, 40, 40 );
		rt[6] = new Rectangle2D( 25, 0, 40, 35 );

		//下敷き画像をImagevies にセット（コマと背景は接していないため、そのままでは背景が透けて見えてしまう）
		for ( int i = 0; i < 6; i++ ) {
			for ( int j = 0; j < 7; j++ ) {
				filed_view[i][j] = new ImageView( non );
				filed_view[i][j].setFitHeight( 50 );
				filed_view[i][j].setFitWidth( 50 );
			}
		}
		// Must run after filed_view is filled, because it resets the image and viewport of every
		// view.
		game_init();

		//buttonボックス
		GridPane btnbox = new GridPane();//ボタンをセットするGridPane
		btnbox.setPadding( new Insets( 20 ) );
		btnbox.setHgap( 26.5 );
		btnbox.setBackground( new Background( new BackgroundFill( Color.LIMEGREEN, null, null) ) );
		//btnボックスにボタン配置
		btnbox.add( select_column[0], 0, 0 );
		btnbox.add( select_column[1], 1, 0 );
		btnbox.add( select_column[2], 2, 0 );
		btnbox.add( select_column[3], 3, 0 );
		btnbox.add( select_column[4], 4, 0 );
		btnbox.add( select_column[5], 5, 0 );
		btnbox.add( select_column[6], 6, 0 );

		//組み合わせgpaneに下敷き画像をセット（袋を作る）
		GridPane filedgp = new GridPane();
		filedgp.setPadding( new Insets( 10 ) );
		filedgp.setHgap( 5 );
		for ( int i = 0; i < 6; i++ )
			for ( int j = 0; j < 7; j++ )
				filedgp.add( filed_view[i][j], j, i );

		//組み合わせgpaneとボタンのgpaneのレイアウトボックス
		VBox vb = new VBox();
		ObservableList<Node> vbnode = vb.getChildren();
		vbnode.add( btnbox );
		vbnode.add( filedgp );

		//ラベル表示位置を設定
		BorderPane bp = new BorderPane();
		bp.setTop( lb );
		BorderPane.setAlignment( lb, Pos.CENTER );
		bp.setCenter( vb );
		bp.setBackground( null );

		//レイアウトボックスの作成
		VBox root = new VBox();
		//ボックスの背景色をnullにしたらシーンの背景色グリーンが表示された
		root.setBackground( null );
		ObservableList<Node> ol = root.getChildren();
		ol.add( mb );
		ol.add( bp );

		//シーンの作成
		game_scene = new Scene( root );
		game_scene.setFill( Color.GREEN );

		//名前入力シーンをメインステージにセット
		main_stage = new Stage();
		main_stage.setScene( name_set_scene );

		main_stage.setTitle( "4目並べ" );

		//initOwnerの設定はshow()より前にしておく
		name_check_stage.initOwner( main_stage );
		name_check_stage.initModality( Modality.WINDOW_MODAL );//最前面しか操作を受け付けなくする

		main_stage.show();

	}

	/**
	 * Attached to the Menu, so action events from both radio items reach it, with the clicked item
	 * as the target; animation turns on only when the target has id "on" and is selected, and
	 * every other case turns it off.
	 */
	private class MenuEventHandler implements EventHandler<ActionEvent> {

		@Override
		public void handle( ActionEvent ae ) {

			RadioMenuItem rba = ( RadioMenuItem ) ae.getTarget();
			if ( rba.getId() == "on" && rba.isSelected() ) {
				animetion_on = true;
			} else {
				animetion_on = false;
			}
		}

	}

//コマを落とすアニメーション
	public class DropCoin implements Runnable {

		@Override
		public synchronized void run() {

			if ( filed[0][x] == 0 ) {
				//コマをセットする
				fx( () -> aset_coin( 0 ) );

				//コマを回転させる
				for ( int j = 0; j < 3; j++ ) {
					int f = j;
					fx( () -> filed_view[0][x].setViewport( rt[f] ) );
					slp();
				}


				//ループ繰り返しで逐次コマ設置
				for ( int i = 0; i < 6; i++ ) {
					int row = i;
					fx( () -> {
						//コマを入れた中から下の枠部分でコマを回転させる
						filed_view[row][x].setViewport( rt[3] );

						//中に入れたコマを非表示にする
						if ( row >= 1 )
							filed_view[row - 1][x].setImage( non );
					} );

					//コマを動かすたびにsleep
						slp();


					if ( filed[i + 1][x] == 0 ) {
						//コマをセットする
						fx( () -> aset_coin( row + 1 ) );

						//コマをcaseの選択範囲で回転させるための for-loop
						for ( int j = 4; j < 7; j++ ) {
							int f = j;
							fx( () -> {
								filed_view[row][x].setViewport( rt[f] );
								filed_view[row + 1][x].setViewport( rt[f - 4] );
							} );
							slp();
						}
					} else {
						//配列にセットしてターンを交代する
						filed[i][x] = turn;
						turn_chenge();
						break;
					}

				}//for文

				// turn was already switched when the coin landed, so this names the player who
				// moves next.
				if ( turn == 1 )
					Platform.runLater( () -> lb.setText( player1 + "のターンです" ) );
				else
					Platform.runLater( () -> lb.setText( player2 + "のターンです" ) );

			} else {
				Platform.runLater( () -> lb.setText( "高さ限界です違うところを選んでください" ) );
			}

			//終局したとき
			if ( fcheck() ) {
				//勝敗判定メソッドから勝ったときのターンに戻す。
				turn_chenge();
				// fcheck only reports that a line exists, so the turn switch above names the
				// player who just moved; disabling every column button ends play.
				fx( () -> btn_off() );
				if ( turn == 1 )
					Platform.runLater( () -> lb.setText( player1 + "の勝ちです" ) );
				else
					Platform.runLater( () -> lb.setText( player2 + "の勝ちです" ) );
			}
			//引き分けの場合
			else if ( !draw_check() ) {
				fx( () -> btn_off() );
				Platform.runLater( () -> lb.setText( "引き分け！！" ) );
			}
			// Cleared only after every frame has been shown, so the next click cannot start a drop
			// while this one is still running.
			running =false;
		}

		/**
		 * Runs a change of the scene on the FX thread and waits for it, so the frames keep their order.
		 */
		public void fx( Runnable r ) {
			// ft.get blocks the worker until the FX thread has run r, and any exception is
			// dropped; calling this on the FX thread itself would wait forever.
			FutureTask<Void> ft = new FutureTask<>( r, null );
			Platform.runLater( ft );
			try {
				ft.get();
			} catch ( Exception e ) {}
		}

		public void slp() {
			try {
				// Each frame takes 30 ms, so a drop to the bottom of an empty column takes 3 + 6 +
				// 5 × 3 = 24 sleeps, about 720 ms.
				Thread.sleep( 30 );
			} catch ( InterruptedException ita ) {}
		}

	}

//名前決定のボタンを押した後の画面の制御
	private class NameSetHandler implements EventHandler<ActionEvent> {

		@Override
		public void handle( ActionEvent ae ) {

				// An empty field falls back to a default name, so the labels always show a name.
				player1 = name_in_p1.getText();
				if ( player1.equals( "" ) )
					player1 = "player1";
				player2 = name_in_p2.getText();
				if ( player2.equals( "" ) )
					player2 = "player2";

				name_check_p1.setText( "Player1：" + player1 );
				name_check_p2.setText("Player2：" + player2 );
				name_check_stage.show();
		}
	}

//名前確定の処理
	private class NameSetCheckHandler  implements EventHandler<ActionEvent> {

		@Override
		public void handle( ActionEvent ae ) {
			Button btn = ( Button ) ae.getTarget();
			// Any other button (NO) only closes the confirmation, leaving the name-entry scene
			// open for editing.
			if ( btn.getId().equals( "OK" ) ) {
				lb.setText( player1 + "のターンです" );
				name_check_stage.close();
				main_stage.setScene( game_scene );
				main_stage.show();

			} else {
				name_check_stage.close();
			}
		}
	}

//ボタン処理
	private class MyEventHandler implements EventHandler<ActionEvent> {

		@Override
		public void handle( ActionEvent ae) {

			Button btn = (Button) ae.getTarget();
			String str = btn.getId();
			//コマを回転させないとき
			int m;
			// Without animation, m starts at -1 and climbs while the cell below is empty. With
			// rows 4 and 5 filled, m stops at 3; if row 0 is already filled, m stays -1 and the
			// column is full.
			if ( !animetion_on ) {
				m = -1;
				x = Integer.parseInt( str );
				while ( filed[m + 1][x] == 0 )
					m++;
				if ( m == -1 )
					lb.setText( "高さ限界です違うところを選んでください" );
				else {
					// filed is written before set_coin because set_coin picks the colour from
					// filed, not from turn.
					filed[m][x] = turn;
					set_coin( m );
					turn_chenge();
					if ( turn == 1 )
						lb.setText( player1 + "のターンです" );
					else
						lb.setText( player2 + "のターンです" );
				}

				//勝敗判定
				if ( fcheck() ) {
					//勝敗判定メソッドから勝ったときのターンに戻す。
					turn_chenge();
					btn_off();

					if ( turn == 1 )
						lb.setText( player1 + "の勝ちです" );
					else
						lb.setText( player2 + "の勝ちです" );
				}
				//引き分けの場合
				else if ( !draw_check() ) {
					btn_off();
					lb.setText( "引き分け！！" );
				}
				//コマを回転させるとき
			} else {//if文
				// Clicks while a drop is running are ignored rather than queued.
				if ( !running ) {
					x	= Integer.parseInt( str );
					n = 0;
					running = true;
					dc = new DropCoin();
					t = new Thread( dc );
					// Daemon, so a drop still running does not keep the JVM alive after the window
					// closes.
					t.setDaemon( true );
					t.start();
				}
			}
		}
	}

	public void game_init() {
		//フィールド初期化
		for ( int i = 0; i < 6; i++ ) {
			for ( int j = 0; j < 7; j++ ) {
				filed[i][j] = 0;
				filed_view[i][j].setImage( non );
				filed_view[i][j].setViewport( rt[3] );
			}
		}
	}

	public void turn_chenge() {
		if ( turn == 1 )
			turn = 2;
		else
			turn = 1;
	}

	public void set_coin( int y ) {
		//コマをセットするメソッド
		this.y = y;
		if ( filed[y][x] == 1 )
			filed_view[y][x].setImage( red_coin );
		else
			filed_view[y][x].setImage( blue_coin );

		filed_view[y][x].setViewport( rt[3] );
	}

	/**
	 * Picks the colour from turn because the cell's filed entry is written only when the coin
	 * lands.
	 */
	public void aset_coin( int y ) {
		this.y = y;
		if ( turn == 1 )
			filed_view[y][x].setImage( red_coin );
		else
			filed_view[y][x].setImage( blue_coin );
	}

	/**
	 * Each loop checks only starting cells whose line of four stays on the board (horizontal
	 * columns 0 to 3, vertical rows 0 to 2, and both diagonals), so it never reads the floor row.
	 * Empty starting cells are skipped, so three equal entries after an empty cell do not count.
	 */
	public boolean fcheck() {
		//横に４つ並んだか
		for ( int i = 0; i < 6; i++ ) {
			for ( int j = 0; j < 4; j++ ) {
				if ( filed[i][j] == 0 )
					continue;
				if (filed[i][j] == filed[i][j+1] )
					if (filed[i][j+1] == filed[i][j+2])
						if (filed[i][j+2] == filed[i][j+3])
							return true;
			}
		}
		//縦に並んだか
		for ( int i = 0; i < 3; i++ ) {
			for ( int j = 0; j < 7; j++ ) {
				if ( filed[i][j] == 0 )
					continue;
				if (filed[i][j] == filed[i+1][j] )
					if (filed[i+1][j] == filed[i+2][j])
						if (filed[i+2][j] == filed[i+3][j])
							return true;
			}
		}
		//↘に並んだか
		for ( int i = 0; i < 3; i++ ) {
			for ( int j = 0; j < 4; j++ ) {
				if ( filed[i][j] == 0 )
					continue;
				if (filed[i][j] == filed[i+1][j+1] )
					if (filed[i+1][j+1] == filed[i+2][j+2])
						if (filed[i+2][j+2] == filed[i+3][j+3])
							return true;
			}
		}
		//↗に並んだか
		for ( int i = 3; i < 6; i++ ) {
			for ( int j = 0; j < 4; j++ ) {
				if ( filed[i][j] == 0 )
					continue;
				if (filed[i][j] == filed[i-1][j+1] )
					if (filed[i-1][j+1] == filed[i-2][j+2])
						if (filed[i-2][j+2] == filed[i-3][j+3])
							return true;
			}
		}
		return false;
	}

	/**
	 * Returns true while any cell is empty; callers treat false as a draw, and they check it only
	 * after fcheck finds no line.
	 */
	public boolean draw_check() {

		for ( int i = 0; i < 6; i++ ) {
			for ( int j = 0; j < 7; j++ ) {
				if ( filed[i][j] == 0 ) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Play stays disabled until restart, since no code here enables the buttons again.
	 */
	public void btn_off() {
		for ( int i = 0; i < select_column.length; i++)
			select_column[i].setDisable( true );
	}

	public static void main( String[] args ) {
		// launch builds the application and calls start on the FX thread.
		Application.launch( args );
	}//main
}//class
