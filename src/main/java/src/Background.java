package src;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/* Esta classe gera e desenha um fractal de galhos (linhas ramificadas)
 * aleatórios.
 */
public class Background {
	
	protected Random random;
        boolean drawEnabled=true;
	private int branchCount ;
	int[][][] segments; // x,y

	int[] segmentCounts;
	private final byte rootLevel=0;
	private final byte leafLevel=1;
	int frameTick=0;
        public Background(Random random) {  //recebe o objeto Random usado para gerar valores aleatórios
            
		this.random = random;// guarda o gerador aleatório
                
	}


        /* Esse é o construtor principal do fractal
         *Ele prepara toda a estrutura, baseado no número de pontos por galho
         *e número total de galhos, ele instancia as arrays necessárias,
         *depois inicia o crescimento do primeiro galho
         *
         * Primeiro galho (branchCount= 0) começando de (rootStartX, rootStartY)
         *com pontos iniciais dentro de rootDeltaMinX..rootDeltaMaxX e 
         *rootDeltaMinY..rootDeltaMaxY (randomizados)
         * 
         */
	void generate(int rootStartX, int rootStartY, int rootDeltaMinX,
			int rootDeltaMaxX, int rootDeltaMinY, int rootDeltaMaxY,
			int pointsPerBranch, int totalBranches) {

            /*inicialização da estrutura
             * 
             * segments[i][p][0] e segments[i][p][1] -> coordenadas x,y do ponto p no galho i
             * segmentCounts[i] -> quantidade de pontos do galho i
             * branchCount=0 -> contador de galhos criados atualmente
             */
		this.segments = new int[totalBranches][pointsPerBranch][2];
		this.segmentCounts = new int[totalBranches];
		this.branchCount = 0;
		/*
                 * growBranch:(estrutura recursiva)
                 *
                 * Cada chamada de growBranch gera 1 galho.
                 * Coordenadas iniciais (x,y) vem da chamada anterior.
                 * O primeiro galho parte de (rootStartX, rootStartY) com desvio
                 * aleatório (rootDelta*).
                 * Cada galho tem uma "angulação média" (baseAngle )
                 * Para cada ponto do galho:
                 *  X ponto anterior + variação randomica (startAngle <-> endAngle)
                 *  Y ponto anterior + incremento aleatório (3 a 5 px)
                 *  chance de criar um ramo (branch) do galho atual
                 *  ramos (branches):
                                 Não são gerados se já atingiu totalBranches
                                Geram um ângulo ligeiramente diferente, criando bifurcações.

                O processo é recursivo, o ramo gerado pode
                ter seu proprio sub-ramo, formando fractais
                de galhos/branch.
		 */
		this.growBranch(this.branchCount, rootStartX
				+ this.randomRange(rootDeltaMinX, rootDeltaMaxX), rootStartY
				+ this.randomRange(rootDeltaMinY, rootDeltaMaxY),
				pointsPerBranch, 0, totalBranches);

	}

	void growBranch(int branchIndex, int parentX, int parentY,
			int pointsPerBranch, int baseAngle, int totalBranches) {

		// O primeiro ponto do galho é o ponto de partida vindo do galho pai
		this.segmentCounts[branchIndex] = pointsPerBranch;
		this.segments[branchIndex][0][0] = parentX;
		this.segments[branchIndex][0][1] = parentY;

		// baseAngle define a direção media do galho: negativo tende para a
		// esquerda, positivo para a direita.
		int startAngle = baseAngle - this.randomRange(1, 5);// Isso garante que o
		// galho não seja
		// reto
		int endAngle = baseAngle + this.randomRange(1, 5);// Mesma coisa pelo outro lado
		int i = 1;
		// Y grows by 3 to 5 each point, so branches only extend down the screen. Sub-branch rows
		// are filled before the parent's later points.
		while (i < pointsPerBranch) {

			// X do ponto anterior + um valor entre startAngle e endAngle.
			this.segments[branchIndex][i][0] = this.segments[branchIndex][i - 1][0]
					+ this.randomRange(startAngle, endAngle);
			// Y do ponto anterior + 3 a 5 px.
			this.segments[branchIndex][i][1] = this.segments[branchIndex][i - 1][1]
					+ this.randomRange(3, 6);

			/*
			 * Subgalhos (recursão):
			 * No galho base (branchIndex = 0) cada ponto tem probabilidade
			 * 1/3 de criar um subgalho; nos demais galhos, 1/12.
			 * Só é criado enquanto branchCount < totalBranches - 1.
			 * O subgalho tem entre pointsPerBranch/10 e pointsPerBranch/2
			 * pontos e um ângulo médio levemente diferente (±5).
			 */

			if ((this.randomRange(0, 3) == 0 && branchIndex == 0 || (this
					.randomRange(0, 12) == 0)
					&& branchIndex != 0)
					&& this.branchCount < totalBranches - 1) {

				// Incremented before recursing, so each sub-branch takes the next free row. The
				// guard keeps the highest index at totalBranches - 1.
				this.branchCount++;

				// Always shorter than the parent, so it fits the allocated row. With 20 points a
				// sub-branch gets 2 to 9; with fewer than 10 it can get 0, storing only its start
				// point.
				int subBranchPointCount = this.randomRange(pointsPerBranch / 10,
						pointsPerBranch / 2);

				this.growBranch(this.branchCount, this.segments[branchIndex][i][0],
						this.segments[branchIndex][i][1], subBranchPointCount,
						baseAngle + this.randomRange(-5, 5), totalBranches);

			}
					i++;		


		}

	}

	void render(Graphics g, int rootStartX, int rootStartY, int rootDeltaMinX,
			int rootDeltaMaxX, int rootDeltaMinY, int rootDeltaMaxY,
			int renderSteps, int renderClearInterval, int mapWidth,
			int mapHeight, int pointsPerBranch, int totalBranches) {
		
	
            
            // Tick 0 happens only on the first call, and draws nothing while segments is null.
            // After each reset the count resumes at 1, so the tree appears in thirds.
            if(frameTick==1){
              
            
                 drawBranches(g, 1, 3);
            } else if(frameTick==2){
                              
                drawBranches(g, 2, 3);
                
            }else if (frameTick < renderSteps) {
			
		// This test comes before the clear tests, so a renderClearInterval below renderSteps never
		// resets frameTick.
		drawBranches(g, 1, 1);
            
                  } else if (frameTick == renderClearInterval - 2) {
                      
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, mapWidth, mapHeight);
			
		} else if (frameTick == renderClearInterval - 4) {
			
                            g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, mapWidth, mapHeight);

		} else if (frameTick == renderClearInterval) {
			frameTick = 0;
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, mapWidth, mapHeight);
			generate(rootStartX, rootStartY, rootDeltaMinX, rootDeltaMaxX,
					rootDeltaMinY, rootDeltaMaxY, pointsPerBranch,
					totalBranches);
		}
		frameTick++;

	}

	protected void drawBranches(Graphics g, int n, int f) {
		if (this.segments == null|| !drawEnabled) return;

		g.setColor(0xFFFFFF);
		// Multiplying before dividing keeps partial counts. With 10 branches, n=1 and f=3 draw
		// 10/3 = 3 branches, each to a third of its points. Branch 0 is drawn twice, one pixel
		// apart.
		for (int i = 0; i < (this.branchCount + 1) * n / f; i++) {
				// a cor escurece conforme o frameTick avança
                    	    g.setColor(0xFFFFFF - this.frameTick * 1118481);
				
					
			// caminho de galho
			for (int j = 1; j < this.segmentCounts[i] * n / f; j++) {				
			
                                
				//  conecta o ponto j anterior (j-1) com o atual (j),
				 
                                
				g.drawLine(this.segments[i][j - 1][0],
						this.segments[i][j - 1][1], this.segments[i][j][0],
						this.segments[i][j][1]);
				// caminho de tronco
				if (i == 0) g.drawLine(this.segments[i][j - 1][0] + 1,
						this.segments[i][j - 1][1], this.segments[i][j][0] + 1,
						this.segments[i][j][1]);
			}
				
			}
		
	}

	/*
	 * retorna um inteiro aleatório entre start (inclusive) e end (exclusive)
	 */
	protected int randomRange(int start, int end) {
		// Masking the sign bit keeps the remainder non-negative, so the result runs from start to
		// end-1. If end equals start, this divides by zero.
		return start + (this.random.nextInt() & 0x7FFFFFFF) % (end - start);
	}
	  
}
